/*
 * Foreground service that plays one book's chapters in order with a single MediaPlayer. load()
 * sets the folder and playlist, play() builds a player for the current chapter and prepares it
 * asynchronously, onPrepared starts it, and onCompletion moves on to the next chapter or stops
 * after the last. Focus changes, the becoming-noisy broadcast and a canPlay start extra pause or
 * resume playback, and state changes reach the single listener through firePlayerStateChanged. The
 * prepared flag guards the MediaPlayer calls that need a prepared player.
 */
package com.evsanex.audiobook;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evsanex.R;
import com.evsanex.activities.LibraryActivity;
import com.evsanex.audiobook.model.Chapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    private ServiceBinder binder = new ServiceBinder();
    private File bookFolder;
    private MediaPlayer mediaPlayer;
    /**
     * True once onPrepared has run; play() resets it when it builds a new player and stop() leaves
     * it as is, which is why readers also check mediaPlayer for null.
     */
    private boolean prepared;
    private boolean paused;
    private List<Chapter> playList;
    private Chapter currentChapter;
    private AudioPlayer.Listener listener;
    private CallReceiver callReceiver = new CallReceiver();
    /**
     * Set when a focus loss pauses playback and cleared by a focus gain or a user pause, so only a
     * pause caused by focus loss resumes on gain.
     */
    private boolean resumePlayingOnFocusGain;

    public AudioPlayerService() {
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Both receivers are unregistered in onDestroy; audioReceiver pauses playback when output
        // becomes noisy.
        IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(callReceiver, intentFilter);
        IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(audioReceiver, noisyFilter);
        // From Android O a notification channel is created before going foreground; earlier
        // versions pass an empty Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground(){
        String NOTIFICATION_CHANNEL_ID = "com.evsanex";
        String channelName = getString(R.string.background_service);
        String contentText = getString(R.string.run_in_background);
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent intent = new Intent(this, LibraryActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(false)
                .setSmallIcon(R.drawable.logo_about)
                .setContentTitle(contentText)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .build();
        startForeground(2, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(AudioPlayerService.class.getSimpleName(), "service destroy");
        unregisterReceiver(callReceiver);
        unregisterReceiver(audioReceiver);
        stop();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A canPlay extra is treated as a focus gain when true and a loss when false;
        // START_NOT_STICKY keeps the system from recreating the service after killing it.
        if (intent != null && intent.getExtras()!=null && intent.getExtras().containsKey("canPlay")) {
            onAudioFocusChange(intent.getExtras().getBoolean("canPlay") ? AudioManager.AUDIOFOCUS_GAIN : AudioManager.AUDIOFOCUS_LOSS);
        }
        return START_NOT_STICKY;
    }

    /**
     * Releases any running player, copies chapters and selects the first; an empty list makes
     * get(0) throw.
     */
    public void load(File bookFolder, List<Chapter> chapters) {
        stop();
        this.bookFolder = bookFolder;
        this.playList = new ArrayList<>(chapters);
        this.currentChapter = chapters.get(0);
    }

    /**
     * With no player one is built and prepared asynchronously and onPrepared starts it; a prepared
     * player, as after pause(), resumes; a player still preparing is left for onPrepared to start.
     */
    public void play() {
        final AudioManager audioManager = (AudioManager) getSystemService(
                Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        paused = false;
        if (mediaPlayer == null) {
            prepared = false;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);
            boolean success = false;
            // repeats counts down from 3 and the loop runs while it is at least 0, so
            // setDataSource is tried up to four times.
            int repeats = 3;
            while (!success && repeats >= 0) {
                try {
                    mediaPlayer.setDataSource(resolvePath(currentChapter));
                    success = true;
                } catch (IOException e) {
                    repeats--;
                    e.printStackTrace();
                }
            }
            if (success) {
                mediaPlayer.prepareAsync();
            } else {
                // The player never got a source, so it is released and the next play() tries again.
                mediaPlayer.release();
                mediaPlayer = null;
                firePlayerStateChanged();
            }
        } else if (prepared) {
            mediaPlayer.start();
        }
    }

    public void playChapter(Chapter chapter) {
        // Chapters outside the playlist are ignored; a listed one plays from its start on a new
        // player.
        if (playList.contains(chapter)) {
            this.currentChapter = chapter;
            stop();
            play();
        }
    }

    public void pause() {
        if (mediaPlayer != null && prepared) {
            paused = true;
            // A user pause must not be undone by a later focus gain.
            resumePlayingOnFocusGain = false;
            mediaPlayer.pause();
        }
    }

    public void dispose() {
        stop();
        this.playList = null;
        this.currentChapter = null;
        this.bookFolder = null;
    }

    public void stop() {
        // The next play() builds a fresh player for currentChapter.
        if (mediaPlayer != null)  {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    public boolean isPaused() {
        return paused;
    }

    public boolean hasNext() {
        // With 3 chapters and the current one at index 2, 2 < 2 is false, so the last chapter has
        // no next; index 0 likewise has no previous.
        return playList.indexOf(currentChapter) < playList.size() - 1;
    }

    public boolean hasPrev() {
        return playList.indexOf(currentChapter) > 0;
    }

    public void next() {
        if (mediaPlayer != null) {
            // Detaches completion from the outgoing player so it cannot advance the playlist
            // again; callers check hasNext first, since get() throws past the end.
            mediaPlayer.setOnCompletionListener(null);
        }
        currentChapter = playList.get(playList.indexOf(currentChapter) + 1);
        stop();
        play();
    }

    public void prev() {
        // Callers check hasPrev first, since at index 0 get(-1) throws.
        currentChapter = playList.get(playList.indexOf(currentChapter) - 1);
        stop();
        play();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }



    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts playback as soon as preparation ends; pause() has no effect before this because
        // it requires prepared.
        prepared = true;
        this.mediaPlayer.start();
        firePlayerStateChanged();
    }

    public int getCurrentPosition() {
        // Position and duration are 0 until the player is prepared, so the presenter's tick shows
        // 0 of 0 while a chapter loads.
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
    }

    public void setListener(AudioPlayer.Listener audioPlayerListener) {
        this.listener = audioPlayerListener;
    }

    private String resolvePath(Chapter chapter) {
        // With folder /books/b1 and audio file name 01.mp3 this yields
        // /books/b1/Content/Audio/01.mp3.
        return new File(bookFolder, "Content/Audio/" + chapter.getContent().getAudio().getFileName()).getAbsolutePath();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public Chapter getCurrentChapter() {
        return currentChapter;
    }

    public File getBookFolder() {
        return bookFolder;
    }

    public void seek(int progress) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(progress);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Ignores completion from a player that never finished preparing; otherwise moves to the
        // next chapter or releases the player after the last.
        if (!prepared) return;
        if (hasNext()) {
            next();
            firePlayerStateChanged();
        } else {
            stop();
            firePlayerStateChanged();
        }
    }

    private void firePlayerStateChanged() {
        if (listener != null) {
            listener.onPlayerStateChanged();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only full gain and loss are handled; other focus codes just notify the listener.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (resumePlayingOnFocusGain) {
                    resumePlayingOnFocusGain = false;
                    // play() resumes a prepared paused player or rebuilds one that was released
                    // meanwhile.
                    if (mediaPlayer == null || !prepared || !mediaPlayer.isPlaying()) play();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus: pause playback and remember to resume on gain
                if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    resumePlayingOnFocusGain = true;
                }
                break;
        }
        firePlayerStateChanged();
    }
    public class ServiceBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pauses without setting paused or resumePlayingOnFocusGain, so a later focus gain
            // does not undo this pause.
            if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                firePlayerStateChanged();
            }
        }
    };
}

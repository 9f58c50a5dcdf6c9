/*
 * Drives the audiobook screen. On the first resume it parses the book folder's Info.xml off the
 * main thread while waiting for the bound player, then builds a ReadingTracker, loads the chapters
 * into the player if it holds another book, and shows the book. User actions go to AudioPlayer and
 * are followed by updateAudioControls, which also refreshes the volume and records each chapter's
 * first playback in per-book preferences. onResume and onPause pair up the settings observer, the
 * player listener, the init subscription and a 50 ms position tick.
 */
package com.evsanex.audiobook;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.ReadingTracker;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.audiobook.model.AudioBook;
import com.evsanex.audiobook.model.Chapter;
import com.evsanex.audiobook.model.Content;
import com.evsanex.user.SubscriptionManager;
import com.evsanex.utils.IoUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.util.Collection;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class AudioBookPresenter implements AudioBookContract.Presenter{

    /**
     * Fraction of the chapter count handed to ReadingTracker in initFinish: with 12 chapters the
     * value passed is (int) (12 * 0.2) = 2, and with fewer than 5 chapters it is 0.
     */
    private static final float PERCENT_THRESHOLD = 0.2f;
    private final Context context;
    private final FullBookInfo bookInfo;
    private final AudioManager audioManager;
    private final AudioBookContract.View view;
    private AudioBook audioBook;
    private final File bookFile;
    private final AudioPlayer audioPlayer;
    private final SharedPreferences sharedPreferences;
    /**
     * Placeholder until initFinish replaces it with a tracker sized to the chapter list.
     */
    private ReadingTracker readingTracker;
    private Subscription subscription;
    private SettingsContentObserver settingsContentObserver;
    /**
     * Pushes position and duration to the view and reposts itself every 50 ms; it is posted in
     * onResume or initFinish and removed in onPause.
     */
    private final Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            view.setTime(audioPlayer.position(),audioPlayer.duration());
            handler.postDelayed(this,50);
        }
    };
    private final XStream xstream;
    private final Handler handler;
    /**
     * Built once and cached, so a resume after an interrupted load re-subscribes to the same work
     * instead of reading Info.xml again.
     */
    private Observable<Void> initObservable;

    public AudioBookPresenter(Context context, FullBookInfo bookInfo, AudioBookContract.View view, File bookFile, AudioPlayer audioPlayer) {
        this.context = context;
        this.bookInfo = bookInfo;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.view = view;
        this.bookFile = bookFile;
        this.audioPlayer = audioPlayer;
        // One preferences file per book, named from the book folder's hash; it maps chapter ids to
        // true once the tracker has counted that chapter.
        this.sharedPreferences = context.getSharedPreferences(String.valueOf(bookFile.hashCode()), Context.MODE_PRIVATE);
        this.readingTracker = ReadingTracker.dummy();
        // Deserializer for Info.xml: all types are denied first, then null, primitives, any
        // Collection type and classes under com.evsanex are allowed; unknown elements are skipped
        // and the Image element maps to Content.Resource.
        this.xstream = new XStream(new PureJavaReflectionProvider());
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypesByWildcard(new String[] {
                "com.evsanex.**"
        });
        xstream.ignoreUnknownElements();
        xstream.processAnnotations(AudioBook.class);
        xstream.alias("Image",Content.Resource.class);
        this.handler = new Handler();
        this.settingsContentObserver = new SettingsContentObserver(handler);
    }

    @Override
    public void onResume() {
        // Any change under Settings.System, descendants included, re-runs updateAudioControls;
        // onPause undoes the registration.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsContentObserver);
        // No book yet: reset the time display and subscribe to the init work, creating it on the
        // first resume; initFinish or initFailed runs on the main thread.
        if (audioBook == null) {
            view.setTime(0,0);
            if (this.initObservable != null) {
                subscription = initObservable.subscribe(initFinish, initFailed);
            } else {
                this.initObservable = createInitObservable();
                subscription = initObservable.subscribe(initFinish, initFailed);
            }
            view.showLoading();
        } else {
            // The book is already loaded, so only the listener and the tick that onPause cleared
            // are restored before redrawing.
            audioPlayer.setListener(audioPlayerListener);
            handler.postDelayed(updateTimeRunnable,50);
            view.showBook(audioBook);
            view.hideLoading();
            updateAudioControls();
        }
    }

    @Override
    public void onPause() {
        context.getContentResolver().unregisterContentObserver(settingsContentObserver);
        // Before the book loads the player may not be bound, and AudioPlayerImpl.setListener
        // dereferences the service, so the listener is only cleared once it could have been set.
        if (this.audioBook != null) {
            audioPlayer.setListener(null);
        }
        // Dropping the subscription keeps initFinish from touching a paused view; the cached
        // result is delivered again at the next onResume.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
        handler.removeCallbacks(updateTimeRunnable);
    }

    @Override
    public void playClicked() {
        audioPlayer.play();
        updateAudioControls();
    }

    @Override
    public void prevClicked() {
        if (audioPlayer.hasPrev()) {
            audioPlayer.prev();
        }
        updateAudioControls();
    }

    @Override
    public void nextClicked() {
        if (audioPlayer.hasNext()) {
            audioPlayer.next();
        }
        updateAudioControls();
    }

    @Override
    public void pauseClicked() {
        audioPlayer.pause();
        updateAudioControls();
    }

    @Override
    public void seekChanged(int progress) {
        // The service passes progress to MediaPlayer.seekTo, which takes milliseconds, the same
        // unit the tick sends to the view.
        audioPlayer.seek(progress);
    }

    @Override
    public void volumeChanged(int volumeLevel) {
        // Flag 0 sets the music stream volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volumeLevel,0);
    }

    @Override
    public void chapterClicked(Chapter chapter) {
        audioPlayer.playChapter(chapter);
    }

    /**
     * Redraws chapter, buttons and volume from the player and AudioManager; it needs the player
     * bound and a current chapter set.
     */
    private void updateAudioControls() {
        view.setCurrentChapter(audioPlayer.getCurrentChapter());
        view.updateAudioControls(audioPlayer.hasPrev(),audioPlayer.hasNext(),audioPlayer.isPlaying());
        int audioLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxAudioLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        view.setVolume(audioLevel,maxAudioLevel);
        // A chapter id not yet in preferences counts as one page for the tracker and is then
        // stored, so replaying that chapter, even after a restart, does not count again.
        if (!sharedPreferences.getBoolean(audioPlayer.getCurrentChapter().getId(),false)){
            readingTracker.proceedToPage(1);
            sharedPreferences.edit().putBoolean(audioPlayer.getCurrentChapter().getId(),true).apply();
        }

    }

    private Observable<AudioBook> readBook() {
        // Deferred so Info.xml is read and parsed only on subscription, on the io scheduler; the
        // parsed book arrives on the main thread.
        return Observable.defer(new Func0<Observable<AudioBook>>() {
            @Override
            public Observable<AudioBook> call() {
                File infoFile = new File(bookFile,"Info.xml");
                String xml = IoUtils.readText(infoFile,null);
                return Observable.just((AudioBook) xstream.fromXML(xml));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Runs after the zip function has stored audioBook. The tracker takes the chapter count as its
     * page count (0 when the list is null), and the player is reloaded only when it holds a
     * different book folder, so returning to the book already in the service keeps its position.
     */
    private final Action1<Void> initFinish = new Action1<Void>() {
        @Override
        public void call(Void aVoid) {
            SubscriptionManager subscriptionManager = HLApplication.get().getPurchaseManager().getSubscriptionManager();
            int pagesAmount = audioBook.getChapters() != null ? audioBook.getChapters().size() : 0;
            AudioBookPresenter.this.readingTracker = new ReadingTracker(context,subscriptionManager, bookInfo.getSubscriptionTrigger(),bookInfo.getId(),pagesAmount, (int) (pagesAmount * PERCENT_THRESHOLD));
            audioPlayer.setListener(audioPlayerListener);
            if (!bookFile.equals(audioPlayer.getCurrentFile())) {
                audioPlayer.load(bookFile, audioBook.getChapters());
            }
            view.hideLoading();
            view.showBook(audioBook);
            updateAudioControls();
            handler.postDelayed(updateTimeRunnable,50);
        }
    };

    /**
     * Info.xml missing, unreadable or not an audiobook: the failure is shown instead of reaching
     * the subscriber unhandled.
     */
    private final Action1<Throwable> initFailed = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            Toast.makeText(context, R.string.book_cannot_open_book, Toast.LENGTH_SHORT).show();
        }
    };

    private Observable<Void> createInitObservable() {
        // Waits for both the parsed book and the bound player; the function stores the book and
        // emits a single null, and cache() keeps that result for later subscribers.
        return Observable.zip(readBook(), audioPlayer.initObservable(), new Func2<AudioBook, AudioPlayer, Void>() {
            @Override
            public Void call(AudioBook audioBook, AudioPlayer audioPlayer) {
                AudioBookPresenter.this.audioBook = audioBook;
                return null;
            }
        }).cache();
    }

    public class SettingsContentObserver extends ContentObserver {

        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateAudioControls();
        }
    }

    private AudioPlayer.Listener audioPlayerListener = new AudioPlayer.Listener() {
        @Override
        public void onPlayerStateChanged() {
            // Called by the service after preparation, a chapter end, a focus change, a
            // noisy-output pause or a failed data source.
            updateAudioControls();
        }
    };

}

/*
 * Wraps AudioPlayerService as a process-wide AudioPlayer: the first get() binds the service with
 * the given context, and each playback call is forwarded to the bound service. Until
 * onServiceConnected stores the service those calls have nothing to forward to, so callers wait on
 * initObservable, which emits this wrapper once the binding completes.
 */
package com.evsanex.audiobook;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evsanex.audiobook.model.Chapter;

import java.io.File;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

public class AudioPlayerImpl implements AudioPlayer {

    /**
     * Single shared instance, created by the first get(); later calls ignore their context.
     */
    private static AudioPlayerImpl audioPlayer = null;
    private AudioPlayerService service;
    /**
     * Emits this wrapper when the service connects; cache() replays that emission to later
     * subscribers of initObservable.
     */
    private PublishSubject<AudioPlayer> publishSubject = PublishSubject.create();
    private Observable<AudioPlayer> initObservable = publishSubject.cache();
    private boolean mBound = false;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            AudioPlayerService.ServiceBinder binder = (AudioPlayerService.ServiceBinder) serviceBinder;
            AudioPlayerImpl.this.service = binder.getService();
            // mBound lets unbind() act only while bound; a service disconnect clears it again.
            mBound = true;
            publishSubject.onNext(AudioPlayerImpl.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };

    private AudioPlayerImpl(Context context) {
        if (!mBound) {
            context.bindService(new Intent(context, AudioPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public static AudioPlayerImpl get(Context context) {
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayerImpl(context);
        }
        return audioPlayer;
    }

    @Override
    public void load(File bookFolder, List<Chapter> chapters) {
        service.load(bookFolder, chapters);
    }

    @Override
    public void play() {
        service.play();
    }

    @Override
    public void pause() {
        service.pause();
    }

    @Override
    public void dispose() {
        if (service != null)
            service.dispose();
    }

    /**
     * Needs a context able to undo the binding made in the constructor; a second call does nothing
     * because mBound is cleared.
     */
    public void unbind(Context context) {
        if (mBound) {
            context.unbindService(serviceConnection);
            mBound = false;
        }
    }

    @Override
    public boolean hasNext() {
        return service.hasNext();
    }

    @Override
    public boolean hasPrev() {
        return service.hasPrev();
    }

    @Override
    public void next() {
        service.next();
    }

    @Override
    public void prev() {
        service.prev();
    }

    @Override
    public void playChapter(Chapter chapter) {
        service.playChapter(chapter);
    }

    @Override
    public int position() {
        return service.getCurrentPosition();
    }

    @Override
    public int duration() {
        return service.getDuration();
    }

    @Override
    public boolean isPaused() {
        return service.isPaused();
    }

    @Override
    public boolean isPlaying() {
        return service.isPlaying();
    }

    @Override
    public void seek(int progress) {
        service.seek(progress);
    }

    @Override
    public void setListener(Listener audioPlayerListener) {
        service.setListener(audioPlayerListener);
    }

    @Override
    public File getCurrentFile() {
        return service.getBookFolder();
    }

    @Override
    public Chapter getCurrentChapter() {
        return service.getCurrentChapter();
    }

    @Override
    public Observable<AudioPlayer> initObservable() {
        // Once the service is stored this answers at once; otherwise callers get the cached
        // subject that emits on connection.
        if (service != null) {
            return Observable.just(this);
        }
        return initObservable;
    }

    @Override
    public Observable<Chapter> chapterChangeObservable() {
        return null;
    }
}

package com.evsanex.audiobook;

import com.evsanex.audiobook.model.Chapter;

import java.io.File;
import java.util.List;

import rx.Observable;

/**
 * Player of one audiobook folder at a time. Chapter files are found under
 * "Content/Audio/" of the loaded folder.
 */
public interface AudioPlayer {

    void load(File bookFolder, List<Chapter> chapters);

    void play();

    void pause();

    void dispose();

    boolean hasNext();

    boolean hasPrev();

    void next();

    void prev();

    void playChapter(Chapter chapter);

    /**
     * Milliseconds played in the current chapter.
     */
    int position();

    /**
     * Length of the current chapter in milliseconds, 0 while it is not prepared.
     */
    int duration();

    boolean isPaused();

    boolean isPlaying();

    void seek(int progress);

    /**
     * A single listener; null detaches it.
     */
    void setListener(Listener audioPlayerListener);

    /**
     * The loaded book folder, null before load.
     */
    File getCurrentFile();

    Chapter getCurrentChapter();

    /**
     * Emits the player once it is ready to take calls.
     */
    Observable<AudioPlayer> initObservable();

    Observable<Chapter> chapterChangeObservable();

    interface Listener {
        void onPlayerStateChanged();
    }
}

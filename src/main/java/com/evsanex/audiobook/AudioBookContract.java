/*
 * Splits the audiobook screen into a display side and an input side: the view only shows loading,
 * control, time, chapter, volume and book state, while every user action and the onResume and
 * onPause lifecycle hooks reach the presenter as calls.
 */
package com.evsanex.audiobook;

import com.evsanex.audiobook.model.AudioBook;
import com.evsanex.audiobook.model.Chapter;

/**
 * MVP contract of the audiobook screen: AudioBookFragment is the view, AudioBookPresenter drives it.
 */
public interface AudioBookContract {

    interface View {
        void showLoading();

        void hideLoading();

        /**
         * The two chapter flags and the playing flag arrive together, so the view redraws its
         * controls from a single call.
         */
        void updateAudioControls(boolean hasPreviousChapter, boolean hasNextChapter, boolean playing);

        /**
         * Both values are in milliseconds.
         */
        void setTime(int time, int duration);

        void setCurrentChapter(Chapter chapter);

        void setVolume(int volume, int maxValue);

        void showBook(AudioBook book);
    }

    interface Presenter {
        void onResume();

        void onPause();

        void playClicked();

        void prevClicked();

        void nextClicked();

        void pauseClicked();

        void seekChanged(int progress);

        void volumeChanged(int volumeLevel);

        void chapterClicked(Chapter chapter);
    }
}

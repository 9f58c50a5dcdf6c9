/*
 * Plays an audio book on screen: it shows the chapters, playback buttons, time and volume bars.
 * Every user action goes to an AudioBookContract.Presenter, which pushes state back through the
 * View methods. newInstance and Builder put the file path and book info into the arguments, and
 * onCreate reads them and makes the presenter. Views are bound in onViewCreated, so the View
 * methods need it to have run first. onResume and onPause are passed on to the presenter.
 */
package com.evsanex.audiobook;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.audiobook.model.AudioBook;
import com.evsanex.audiobook.model.Chapter;
import com.evsanex.fragments.ToolbarFragment;

import java.io.File;

public class AudioBookFragment extends ToolbarFragment implements AudioBookContract.View, View.OnClickListener {

    public static final String BOOK_INFO = "bookInfo";
    private AudioBookContract.Presenter presenter;
    private RecyclerView recyclerView;
    private ChaptersAdapter adapter;
    private View loading;
    private View mainContent;
    private SeekBar timeSeekBar;
    private View play;
    private View pause;
    private View prev;
    private View next;
    private SeekBar volumeSeekBar;
    private TextView currentTimeTextView;
    private TextView durationTextView;
    /**
     * True while the user drags the time bar; setTime ignores updates then so the thumb is not
     * pulled away from the finger.
     */
    private boolean timeLabelFromUser;
    private TextView bookTitle;
    private TextView author;
    private ImageView icon;
    private static final String FILE_PATH = "file_path";
    private FullBookInfo bookInfo;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance does not rerun onCreate on rotation, so the presenter survives while
        // the views are bound again in onViewCreated.
        setRetainInstance(true);

        // Arguments come from Builder.setupArgs; without FILE_PATH, new File(null) throws
        // NullPointerException.
        String filePath = getArguments().getString(FILE_PATH);
        bookInfo = getArguments().getParcelable(BOOK_INFO);

        presenter = new AudioBookPresenter(getContext(), bookInfo, this, new File(filePath), AudioPlayerImpl.get(getContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_book, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        icon = findViewById(R.id.bookIcon);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new ChaptersAdapter();
        recyclerView.setAdapter(adapter);

        loading = findViewById(R.id.progressBar);
        mainContent = findViewById(R.id.mainContent);
        play = findViewById(R.id.play);
        prev = findViewById(R.id.buttonPrev);
        next = findViewById(R.id.buttonNext);
        pause = findViewById(R.id.pause);

        play.setOnClickListener(this);
        pause.setOnClickListener(this);
        prev.setOnClickListener(this);
        next.setOnClickListener(this);

        timeSeekBar = findViewById(R.id.seekBar);
        volumeSeekBar = findViewById(R.id.volumeSeekBar);
        currentTimeTextView = findViewById(R.id.timeCurrent);
        durationTextView = findViewById(R.id.timeTotal);
        bookTitle = findViewById(R.id.audioBookName);
        author = findViewById(R.id.audioBookAuthor);

        // Seeking reaches the presenter only on release, with the final position, not on every
        // step of the drag.
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                timeLabelFromUser = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                timeLabelFromUser = false;
                presenter.seekChanged(seekBar.getProgress());
            }
        });
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so the setProgress call in setVolume also reaches
                // presenter.volumeChanged.
                presenter.volumeChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        adapter.setOnClickListener(new ChaptersAdapter.OnClickListener() {
            @Override
            public void onChapterClick(Chapter chapter) {
                presenter.chapterClicked(chapter);
            }
        });


        setTitle(getString(R.string.audio_book_title));

        // Not every layout need have the icon. Its layout height is passed on so the URL can ask
        // for an image of that size.
        if (icon != null) {
            int height = icon.getLayoutParams().height;
            String url = RequestBuilder.constructBookIconUrl(getContext(), bookInfo, height);
            HLApplication.picasso().load(url).noPlaceholder().into(icon);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    public void showLoading() {
        loading.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.GONE);
    }

    @Override
    public void hideLoading() {
        mainContent.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
    }

    @Override
    public void updateAudioControls(boolean hasPreviousChapter, boolean hasNextChapter, boolean playing) {
        prev.setEnabled(hasPreviousChapter);
        next.setEnabled(hasNextChapter);
        prev.setAlpha(hasPreviousChapter ? 1f : 0.5f);
        next.setAlpha(hasNextChapter ? 1f : 0.5f);
        play.setVisibility(playing ? View.GONE : View.VISIBLE);
        pause.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTime(int time, int duration) {
        if (timeLabelFromUser) {
            return;
        }
        timeSeekBar.setMax(duration);
        timeSeekBar.setProgress(time);
        currentTimeTextView.setText(timeToText(time));
        durationTextView.setText(timeToText(duration));
    }

    private String timeToText(int time) {
        // 125,500 ms gives 125 s, which is 2 min 5 s and shows "02:05". Minutes are not capped, so
        // 3,725,000 ms shows "62:05".
        int totalSeconds = time / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds - minutes * 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    @Override
    public void setCurrentChapter(Chapter chapter) {
        adapter.setCurrentChapter(chapter);
    }

    @Override
    public void setVolume(int volume, int maxValue) {
        volumeSeekBar.setMax(maxValue);
        volumeSeekBar.setProgress(volume);
    }

    @Override
    public void showBook(AudioBook book) {
        adapter.setChapters(book.getChapters());
        bookTitle.setText(book.getMetaInfo().getName());
        author.setText(book.getMetaInfo().getAuthor());
    }

    @Override
    public void onClick(View v) {
        // Matches by view identity against the four buttons bound in onViewCreated; other views do
        // nothing.
        if (v == play) {
            presenter.playClicked();
        } else if (v == pause) {
            presenter.pauseClicked();
        } else if (v == prev) {
            presenter.prevClicked();
        } else if (v == next) {
            presenter.nextClicked();
        }
    }

    public static AudioBookFragment newInstance(FullBookInfo bookInfo, File file) {
        return new AudioBookFragment.Builder(file.getAbsolutePath(), bookInfo)
                .withBack()
                .build();
    }


    /**
     * Carries the path and book info into the arguments under FILE_PATH and BOOK_INFO, which
     * onCreate reads. super.setupArgs runs first.
     */
    public static class Builder extends ToolbarFragment.Builder<AudioBookFragment> {

        private final String filePath;
        private final FullBookInfo bookInfo;

        public Builder(String filePath, FullBookInfo bookInfo) {
            this.filePath = filePath;
            this.bookInfo = bookInfo;
        }

        @Override
        protected AudioBookFragment createFragment() {
            return new AudioBookFragment();
        }

        @Override
        protected void setupArgs(Bundle args) {
            super.setupArgs(args);
            args.putString(FILE_PATH, filePath);
            args.putParcelable(BOOK_INFO, bookInfo);
        }
    }
}

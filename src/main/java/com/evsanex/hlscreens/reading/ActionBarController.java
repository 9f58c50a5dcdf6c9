/*
 * Drives the reading screen's overlay of top and bottom bars. It finds their views under one
 * container and wires each button to a Callback method, the night-mode setting, the bookmark store
 * or a share action. It also keeps the page label and seek bar in step with the reader. The host
 * supplies book data through BookInterface and has to call onPageChanged on page turns and
 * onSettingsChanged after theme changes; the constructor applies the current theme once. The
 * asPercents flag decides both the seek bar's range and the label format, so set it before page
 * updates arrive.
 */
package com.evsanex.hlscreens.reading;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.hlscreens.BookDbManager;
import com.evsanex.settings.SettingsManager;
import com.evsanex.utils.ShareUtils;

public class ActionBarController {

    /**
     * Host actions for buttons this controller doesn't handle itself. Each is called directly from
     * a click, with no arguments.
     */
    public interface Callback {
        void showSettings();
        void showSearch();
        void showContents();
        void switchMode();
        void goHome();
        void favoriteToggle();
    }

    public static final String LOG_TAG = ActionBarController.class.getSimpleName();

    /**
     * Day-mode bar backgrounds, indexed by settingsManager.getBackgroundResourceIndex(). That
     * index must stay within 0..3, or onSettingsChanged throws ArrayIndexOutOfBoundsException.
     */
    private static final int BACKGROUNDS[] = {
            R.drawable.hl_reading_background_1,
            R.drawable.hl_reading_background_2,
            R.drawable.hl_reading_background_3,
            R.drawable.hl_reading_background_4
    };



    private final SettingsManager settingsManager;

    private final View bookmark;
    private final View modeSwitch;
    private final View contents;
    private final View topBar;
    private final View bottomBar;
    private final View goHome;
    private final View favorite;
    private final TextView authorName;
    private final TextView title;
    private final TextView pageNumber;
    private final View social;
    private final View search;
    private final SeekBar seekBar;
    private final Callback callback;
    private final Context context;
    private final BookInterface bookInterface;
    /**
     * Used only by doMakeBookmark, to look up a bookmark and toggle it.
     */
    private final BookDbManager dbManager = new BookDbManager();
    private final View settings;
    private final ImageView dotsLeft;
    private final ImageView dotsRight;
    private final ImageView seekBarBackground;
    private final ImageView topShadow;
    private final ImageView bottomShadow;
    private final View actionBars;
    private final View socialContainer;

    /**
     * True shows the location as a percentage; false shows "page / total". onPageChanged and the
     * seek listener both size the bar from this flag.
     */
    private boolean asPercents = true;

    /**
     * Reader-side data for the bars: positions for bookmarks, metadata for labels and sharing, and
     * goToPosition for seek-bar jumps. goToPosition receives the seek bar's progress, which is in
     * the same unit as the page passed to onPageChanged.
     */
    public interface BookInterface {
        String getBookmarkSnippet();
        int getStartPosition();
        int getEndPosition();
        void goToPosition(int page);
        String getFileName();
        String getAuthorName();
        String getTitle();
        String getBookUrl();
    }

    public ActionBarController(final View actionBars, final Callback callback,
                               final BookInterface bookInterface, final SettingsManager settingsManager) {
        this.callback = callback;
        context = actionBars.getContext();
        this.bookInterface = bookInterface;
        this.actionBars = actionBars;
        this.settingsManager = settingsManager;

        // Every lookup goes through the container, so each id must exist inside it. authorName is
        // the only view checked for absence below.
        seekBar = findViewById(R.id.seekBar);
        topBar = findViewById(R.id.bookTopBar);
        bottomBar = findViewById(R.id.bookBottomBar);
        pageNumber = findViewById(R.id.pageNumber);

        // The overlay starts hidden until show() is called.
        this.actionBars.setVisibility(View.GONE);
        goHome = findViewById(R.id.home);
        contents = findViewById(R.id.contents);
        modeSwitch = findViewById(R.id.nightMode);
        bookmark = findViewById(R.id.makeBookmark);
        favorite = findViewById(R.id.favorite);
        search = findViewById(R.id.search);
        settings = findViewById(R.id.settings);
        authorName = findViewById(R.id.authorName);
        title = findViewById(R.id.title);
        dotsLeft = findViewById(R.id.pageNumerDotsLeft);
        dotsRight = findViewById(R.id.pageNumerDotsRight);
        seekBarBackground = findViewById(R.id.sliderBackground);
        social = findViewById(R.id.social);
        topShadow = findViewById(R.id.topShadow);
        bottomShadow = findViewById(R.id.bottomShadow);
        socialContainer = findViewById(R.id.socialContainer);

        // The layout decides the label style. Without a separate author view, the title reads
        // "Author - Title".
        if (authorName != null) {
            authorName.setText(bookInterface.getAuthorName());
            title.setText(bookInterface.getTitle());
        } else {
            title.setText(bookInterface.getAuthorName() + " - " + bookInterface.getTitle());
        }


        goHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                callback.goHome();
            }
        });

        contents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                callback.showContents();
            }
        });

        modeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // This only flips the stored setting. The bars repaint when the host calls
                // onSettingsChanged.
                ActionBarController.this.settingsManager.setNightMode(!ActionBarController.this.settingsManager.isNightMode());
            }
        });

        bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                doMakeBookmark();
            }
        });

        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                callback.favoriteToggle();
            }
        });

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                callback.showSearch();
            }
        });

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                callback.showSettings();
            }
        });

        // While the user drags, only the label changes, and the reader moves once, on release. The
        // max passed to the label mirrors onPageChanged: in percent mode the bar's max is already
        // the label's divisor, and in page mode max + 1 restores the page total for the "n /
        // total" text.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                if (fromUser) {
                    setPageLocationLabel(progress, asPercents ? seekBar.getMax() : seekBar.getMax() + 1);
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                ActionBarController.this.bookInterface.goToPosition(seekBar.getProgress());
            }
        });

        social.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Toggles the row of share targets. show() collapses it again.
                socialContainer.setVisibility(socialContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        findViewById(R.id.fb).setOnClickListener(shareButtonsClickListener);
        findViewById(R.id.vk).setOnClickListener(shareButtonsClickListener);
        findViewById(R.id.twitter).setOnClickListener(shareButtonsClickListener);

        // With no URL nothing happens. Otherwise the URL goes to the clipboard, also serving as
        // the clip label, and an analytics event labelled with the book title is sent.
        findViewById(R.id.link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String url = bookInterface.getBookUrl();
                if(TextUtils.isEmpty(url)) {
                    return;
                }
                Toast.makeText(context, R.string.hl_link_copied, Toast.LENGTH_SHORT).show();
                final ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                final ClipData clip = ClipData.newPlainText(url, url);
                manager.setPrimaryClip(clip);

                HLApplication.getTracker ()
                        .send(new HitBuilders.EventBuilder ()
                                .setCategory ( "UI" )
                                .setAction ( "shareLink" )
                                .setLabel ( bookInterface.getTitle () )
                                .build ());
            }
        });

        findViewById(R.id.mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Mail sharing runs only when an author name is present. The text joins the
                // author, the title and a localized share line, and the URL is passed separately.
                if (!TextUtils.isEmpty(bookInterface.getAuthorName())) {
                    String shareText = bookInterface.getAuthorName() + " - " + bookInterface.getTitle() + " " + context.getString(R.string.hl_share_text);
                    ShareUtils.openEmail(context, shareText, bookInterface.getBookUrl());

                    HLApplication.getTracker ()
                            .send(new HitBuilders.EventBuilder ()
                                    .setCategory ( "UI" )
                                    .setAction ( "shareMail" )
                                    .setLabel ( bookInterface.getTitle () )
                                    .build ());
                }
            }
        });

        onSettingsChanged();
    }

    /**
     * Shared by the three social buttons and told apart by id. Each opens its service with the
     * book URL and records an analytics event named for that service. Field initializers run
     * before the constructor body, so this is set by the time the constructor attaches it, and
     * context and bookInterface are only read at click time.
     */
    private View.OnClickListener shareButtonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int vId = v.getId();
            String action = null;
            if (vId == R.id.fb) {
                ShareUtils.openFacebook(context, bookInterface.getBookUrl());
                action = "HL_Book_Share_FB";
            } else if (vId == R.id.vk) {
                ShareUtils.openVk(context, bookInterface.getBookUrl());
                action = "HL_Book_Share_VK";
            } else if (vId == R.id.twitter) {
                ShareUtils.openTwitter(context, bookInterface.getBookUrl());
                action = "HL_Book_Share_TWITTER";
            }

            if (action != null) {
                HLApplication.getTracker()
                        .send(new HitBuilders.EventBuilder()
                                .setCategory("UI")
                                .setAction(action)
                                .setLabel(bookInterface.getTitle())
                                .build());
            }
        }
    };

    /**
     * Each disable method only hides its button; nothing in this class shows it again.
     */
    public void disableBookmarks() {
        bookmark.setVisibility(View.GONE);
    }

    public void disableSearch() {
        search.setVisibility(View.GONE);
    }

    public void disableFavorites() {
        favorite.setVisibility(View.GONE);
    }

    /**
     * A negative start position means there is no valid location, so nothing is stored. The lookup
     * must come before toggleBookmark so the toast reports what this tap did; swapping the two
     * calls would report the opposite.
     */
    protected void doMakeBookmark() {
        final int startPosition = bookInterface.getStartPosition();
        final int endPosition = bookInterface.getEndPosition();
        if (startPosition < 0) {
            return;
        }
        final boolean removed = dbManager.getBookmark(bookInterface.getFileName(), startPosition, endPosition) != null;
        final String toastMsg = removed ? context.getString(R.string.hL_reading_bookmark_removed) : context.getString(R.string.hl_reading_bookmark_added);
        dbManager.toggleBookmark(bookInterface.getFileName(), startPosition, endPosition, bookInterface.getBookmarkSnippet());
        Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Generic so callers can assign the result to any view type. A mismatched type fails with
     * ClassCastException at the assignment.
     */
    private <T extends View> T findViewById(int viewId) {
        return (T) actionBars.findViewById(viewId);
    }

    public void show() {
        actionBars.setVisibility(View.VISIBLE);
        socialContainer.setVisibility(View.GONE);
    }

    public void hide() {
        actionBars.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return actionBars.getVisibility() == View.VISIBLE;
    }

    /**
     * Both modes give the bar the range 0..total-1, and the max is set before the progress so
     * setProgress isn't clamped to an older max. Percent mode, page 4 of 10: the divisor becomes
     * 9, the label reads 44.44% and the last page, 9, reads 100%. Page mode, page 4 of 10: the
     * label reads "5 / 10" and the max is 9.
     */
    public void onPageChanged(final int page, int totalPages) {
        if (asPercents) totalPages--;
        setPageLocationLabel(page, totalPages);
        if (asPercents) {
            seekBar.setMax(totalPages);
        } else {
            seekBar.setMax(totalPages - 1);
        }
        seekBar.setProgress(page);
    }

    public void setAsPercents(final boolean asPercents) {
        this.asPercents = asPercents;
    }

    /**
     * The percentage is cut, not rounded, to two decimals by scaling to ten-thousandths: 4/9 gives
     * 4444, which becomes 44.44. For a one-page book in percent mode, max is 0, and NaN cast to
     * int gives 0, so the label reads "0.0%". The clamps keep the value within 0..100.
     */
    private void setPageLocationLabel(int current, int max) {

        if (asPercents) {
            float val = ((float) current) / max;
            int percents = (int)(val * 10000);
            val = percents / 100f;
            val = Math.max(0, val);
            val = Math.min(val, 100);
            pageNumber.setText(val + "%");
        } else {
            pageNumber.setText((current + 1)+ " / " + max);
        }
    }

    /**
     * Night mode uses one fixed bar background, and day mode picks one from BACKGROUNDS. Both
     * branches set the same views, so any new themed view needs a value in each branch.
     */
    public void onSettingsChanged() {

        if (settingsManager.isNightMode()) {
            topBar.setBackgroundResource(R.drawable.hl_reading_background_night);
            bottomBar.setBackgroundResource(R.drawable.hl_reading_background_night);
            goHome.setBackgroundResource(R.drawable.button_hl_home_night_drawable);
            contents.setBackgroundResource(R.drawable.button_hl_contents_night_drawable);
            modeSwitch.setBackgroundResource(R.drawable.button_hl_go_to_day_drawable);
            bookmark.setBackgroundResource(R.drawable.button_hl_bookmark_night_drawable);
            favorite.setBackgroundResource(R.drawable.button_hl_favorite_night_drawable);
            search.setBackgroundResource(R.drawable.button_hl_book_search_night_drawable);
            settings.setBackgroundResource(R.drawable.button_hl_settings_night_drawable);
            title.setTextColor(context.getResources().getColor(R.color.hl_reading_labels_text_color_night));
            if(authorName != null) {
                authorName.setTextColor(context.getResources().getColor(R.color.hl_reading_labels_text_color_night));
            }
            pageNumber.setTextColor(context.getResources().getColor(R.color.hl_reading_labels_text_color_night));
            dotsLeft.setImageResource(R.drawable.btel_sliderpoints_n);
            dotsRight.setImageResource(R.drawable.btel_sliderpoints_n);
            seekBar.setThumb(context.getResources().getDrawable(R.drawable.button_hl_slider_thumb_night));
            seekBarBackground.setImageResource(R.drawable.seek_bar_background_night);
            social.setBackgroundResource(R.drawable.button_hl_book_social_night);
            topShadow.setImageResource(R.drawable.win_volshadow_n);
            bottomShadow.setImageResource(R.drawable.win_volshadow_flip_n);
        } else {
            topBar.setBackgroundResource(BACKGROUNDS[settingsManager.getBackgroundResourceIndex()]);
            bottomBar.setBackgroundResource(BACKGROUNDS[settingsManager.getBackgroundResourceIndex()]);
            goHome.setBackgroundResource(R.drawable.button_hl_home_drawable);
            contents.setBackgroundResource(R.drawable.button_hl_contents_drawable);
            modeSwitch.setBackgroundResource(R.drawable.button_hl_go_to_night_drawable);
            bookmark.setBackgroundResource(R.drawable.button_hl_bookmark_drawable);
            favorite.setBackgroundResource(R.drawable.button_hl_favorite_drawable);
            search.setBackgroundResource(R.drawable.button_hl_book_search_drawable);
            settings.setBackgroundResource(R.drawable.button_hl_settings_drawable);
            title.setTextColor(context.getResources().getColor(R.color.hl_reading_labels_text_color));
            if(authorName != null) {
                authorName.setTextColor(context.getResources().getColor(R.color.hl_reading_labels_text_color));
            }
            pageNumber.setTextColor(context.getResources().getColor(R.color.hl_reading_labels_text_color));
            dotsLeft.setImageResource(R.drawable.btel_sliderpoints);
            dotsRight.setImageResource(R.drawable.btel_sliderpoints);
            seekBar.setThumb(context.getResources().getDrawable(R.drawable.button_hl_slider_thumb));
            seekBarBackground.setImageResource(R.drawable.seek_bar_background);
            social.setBackgroundResource(R.drawable.button_hl_book_social);
            topShadow.setImageResource(R.drawable.win_volshadow);
            bottomShadow.setImageResource(R.drawable.win_volshadow_flip);
        }
    }

}

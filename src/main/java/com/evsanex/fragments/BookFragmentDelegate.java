/*
 * Builds the book details screen from a FullBookInfo and handles its buttons, passing every
 * navigation and purchase action to the host through Callback. The constructor only looks up
 * views, and setup fills them: cover, price and buy blocks, format buttons, metadata rows, genre
 * and tag links, and the excerpt's download module. Clicks on the excerpt button and on format
 * buttons either open already downloaded content or start a priority download through
 * DownloadServiceHelper. The host must call onResume and onPause so that downloadListener is
 * registered while the screen is visible; the listener then updates progress, button styles and
 * button states as download events arrive.
 */
package com.evsanex.fragments;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.BookFormat;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.DownloadServiceHelper;
import com.evsanex.download.ModulesProvider;
import com.evsanex.fragments.library.SearchType;
import com.evsanex.user.PurchaseManager;
import com.evsanex.user.SubscriptionManager;
import com.evsanex.utils.AndroidUtils;
import com.evsanex.view.BookFormatView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookFragmentDelegate implements View.OnClickListener {

    public static final String LOG_TAG = "BookFragmentDelegate";
    private final View container;
    private final Context context;
    private final PurchaseManager purchaseManager = HLApplication.get().getPurchaseManager();

    private final TextView discount;
    private final TextView author;
    private final ImageView icon;
    private final ImageView markerView;
    private final TextView title;
    private final View readFragment;
    private final ViewGroup formatsContainer;
    private final TextView annotation;
    private final TextView volume;
    private final TextView publisher;
    private final TextView releaseDate;
    private final TextView series;
    private final TextView genre;
    private final TextView tags;
    private final View logo;
    private final View shareLink;
    private final View buyPlusFragmentContainer;
    private final View buyPlusSubContainer;
    private final TextView subBlockBuy;
    private final View subBlockMakeSubscription;
    private final TextView fragmentBlockBuy;
    private final View fragmentBlockReadFragment;

    /**
     * Filled by fillFormatsContainer, one view per book format; the download listener scans this
     * list to match each incoming download id to its button.
     */
    private final List<BookFormatView> bookFormatViews = new ArrayList<>();

    private DownloadServiceHelper downloadHelper = HLApplication.get().getDownloadServiceHelper();

    private FullBookInfo fullBookInfo;
    /**
     * Download module for the book excerpt, chosen in setup; it stays null until setup has run
     * with a non-null book.
     */
    private DownloadModule fragmentModule;
    private String fragmentFormat; // null when the fragment is plain text

    private SubscriptionManager subscriptionManager = purchaseManager.getSubscriptionManager();

    private final Callback callback;

    /**
     * Only looks up child views of container; nothing is shown until setup is called.
     */
    public BookFragmentDelegate(View container, Callback callback) {
        this.container = container;
        this.context = container.getContext();
        this.callback = callback;

        this.icon = findView(R.id.bookIcon);
        this.discount = findView(R.id.discountLabel);
        this.title = findView(R.id.bookTitle);
        this.author = findView(R.id.author);
        this.readFragment = findView(R.id.readFragment);
        this.formatsContainer = findView(R.id.formatsContainer);
        this.annotation = findView(R.id.annotation);
        this.volume = findView(R.id.volume);
        this.publisher = findView(R.id.publisher);
        this.releaseDate = findView(R.id.releaseDate);
        this.series = findView(R.id.series);
        this.genre = findView(R.id.genre);
        this.markerView = findView(R.id.markerImageView);
        this.tags = findView(R.id.tags);
        this.logo = findView(R.id.headerLogo);
        this.shareLink = findView(R.id.shareLinkButton);

        this.buyPlusFragmentContainer = findView(R.id.buyPlusFragment);
        this.buyPlusSubContainer = findView(R.id.buyPlusSubscription);

        subBlockBuy = findView(R.id.subBlockBuy);
        subBlockMakeSubscription = findView(R.id.subBlockMakeSubscription);

        fragmentBlockBuy = findView(R.id.fragmentBlockBuy);
        fragmentBlockReadFragment = findView(R.id.fragmentBlockReadFragment);
    }

    /**
     * A null book leaves every view unchanged.
     */
    public void setup(final FullBookInfo bookInfo) {
        if (bookInfo == null) {
            return;
        }

        fullBookInfo = bookInfo;
        final int imageViewHeight = icon.getLayoutParams().height;
        String url = RequestBuilder.constructBookIconUrl(context, bookInfo,
                icon.getResources().getDimensionPixelOffset(R.dimen.list_item_book_icon_height));
        // Loads the cover first at the list item's icon height, then 200 ms later reloads it at
        // this view's own layout height; noPlaceholder keeps the first image on screen until the
        // larger one arrives.
        HLApplication.picasso().load(url).into(icon);
        icon.postDelayed(new Runnable() {
            @Override
            public void run() {
                String url = RequestBuilder.constructBookIconUrl(context, bookInfo, imageViewHeight);
                HLApplication.picasso().load(url).noPlaceholder().into(icon);
            }
        }, 200);

        float discount = bookInfo.getDiscount();
        // The marker and discount badge are only for books not yet purchased; for example, a 15
        // percent discount reads as the discount label followed by "-15.0%", because the float is
        // appended as text.
        markerView.setVisibility(View.INVISIBLE);
        this.discount.setVisibility(View.INVISIBLE);
        if (!bookInfo.isPurchased()) {
            markerView.setVisibility(View.VISIBLE);
            int markerResourceId = bookInfo.getBookMarkerDrawableId();
            if (markerResourceId != 0) {
                markerView.setImageResource(markerResourceId);
            }

            if (bookInfo.getDiscount() > 0) {
                this.discount.setVisibility(View.VISIBLE);
                this.discount.setText(context.getString(R.string.discount) + "-" + discount + "%");
            }
        }

        title.setText(bookInfo.getTitle());
        author.setText(bookInfo.getAuthor());
        readFragment.setOnClickListener(this);
        fragmentBlockReadFragment.setOnClickListener(this);
        subBlockBuy.setOnClickListener(this);
        fragmentBlockBuy.setOnClickListener(this);

        // Free books show only the price text after a leading space; paid books are prefixed with
        // the buy label.
        String priceText = (bookInfo.isFree() ? "" : context.getString(R.string.buy)) + " " + purchaseManager.getBookPrice(fullBookInfo);
        subBlockBuy.setText(priceText);
        fragmentBlockBuy.setText(priceText);

        final boolean showReadBlocks = context.getResources().getBoolean(R.bool.is_phone);
        final boolean showSubscriptions = context.getResources().getBoolean(R.bool.subscriptions_enabled);
        // A purchased book or an active subscription hides the buy blocks: GONE on phones,
        // INVISIBLE elsewhere so the layout keeps its space; otherwise they are VISIBLE.
        int showBuyInfoBlock = bookInfo.isPurchased() || purchaseManager.getSubscriptionManager().hasSubscription() ? showReadBlocks ? View.GONE : View.INVISIBLE : View.VISIBLE;
        if (showSubscriptions) {
            buyPlusSubContainer.setVisibility(View.VISIBLE);
            buyPlusFragmentContainer.setVisibility(View.INVISIBLE);
            readFragment.setVisibility(View.VISIBLE);
            // These calls override the VISIBLE set just above, so only showBuyInfoBlock decides
            // the final state of the subscription block and the excerpt button.
            buyPlusSubContainer.setVisibility(showBuyInfoBlock);
            readFragment.setVisibility(showBuyInfoBlock);
        } else {
            buyPlusSubContainer.setVisibility(View.INVISIBLE);
            buyPlusFragmentContainer.setVisibility(View.VISIBLE);
            // Without subscriptions the separate excerpt button is always GONE; the excerpt is
            // read from the button inside the buy block instead.
            readFragment.setVisibility(View.GONE);
            buyPlusFragmentContainer.setVisibility(showBuyInfoBlock);
        }

        author.setOnClickListener(this);

        fillFormatsContainer(bookInfo);

        annotation.setText(bookInfo.getAnnotation());
        int volume;
        // Any volume that fails to parse, including null, counts as 0, and setLabel then hides the
        // row; "12" is shown as "12".
        try {
            volume = Integer.parseInt(bookInfo.getVolume());
        } catch (Exception e) {
            volume = 0;
        }
        setLabel(this.volume, volume > 0 ? volume + "" : "");
        setLabel(this.publisher, bookInfo.getRightHolderName());
        setLabel(this.releaseDate, bookInfo.getSalesStartAt());
        setLabel(this.series, bookInfo.getSubtitle());

        List<BookFormat> fragmentFormats = fullBookInfo.getFragmentFormats();
        // With no excerpt formats, the excerpt is plain text and fragmentFormat stays null;
        // otherwise the label of the first format becomes the content type passed to the reader.
        if (fragmentFormats.isEmpty()) {
            fragmentModule = ModulesProvider.get().forFragmentTxt(context, bookInfo.getId());
        } else {
            fragmentFormat = context.getString(fragmentFormats.get(0).labelResource());
            fragmentModule = ModulesProvider.get().forFragment(context, bookInfo.getId(), fragmentFormat);
        }

        genre.setMovementMethod(new LinkMovementMethod());
        // Each category link opens its category through the host, using the link's value rather
        // than its displayed name.
        Spannable genreSpannable = AndroidUtils.createLinkefiedString(context, bookInfo.getCategoriesLinks(), new AndroidUtils.TextViewLinkProcessor() {
            @Override
            public void onClick(AndroidUtils.LinkInfo linkInfo) {
                Log.d(LOG_TAG, "onClick " + linkInfo.value + " " + linkInfo.name);
                callback.openCategory(linkInfo.value);
            }
        });
        genre.setText(genreSpannable);

        tags.setMovementMethod(new LinkMovementMethod());
        Spannable tagsSpannable = AndroidUtils.createLinkefiedString(context, bookInfo.getTagsLinks(), new AndroidUtils.TextViewLinkProcessor() {
            @Override
            public void onClick(AndroidUtils.LinkInfo linkInfo) {
                Log.d(LOG_TAG, "onClick " + linkInfo.value + " " + linkInfo.name);
                callback.doSearch(SearchType.Tag, linkInfo.value);
            }
        });
        setLabel(tags, tagsSpannable);

        // When the share SDK is enabled, the share button takes the header space and the logo
        // turns INVISIBLE.
        boolean branchEnabled = context.getResources().getBoolean(R.bool.branch_sdk_enabled);
        shareLink.setVisibility(branchEnabled ? View.VISIBLE : View.GONE);
        logo.setVisibility(branchEnabled ? View.INVISIBLE : View.VISIBLE);
        shareLink.setOnClickListener(this);

        subBlockMakeSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.openSubscriptionsScreen();
            }
        });
    }

    public void onResume() {
        downloadHelper.addListener(downloadListener);
    }

    public void onPause() {
        downloadHelper.removeListener(downloadListener);
    }

    /**
     * Hides or shows the parent row, so the row's caption disappears together with an empty value;
     * the text view's parent must be a View.
     */
    private void setLabel(TextView textView, CharSequence value) {
        if (TextUtils.isEmpty(value)) {
            ((View) textView.getParent()).setVisibility(View.GONE);
        } else {
            ((View) textView.getParent()).setVisibility(View.VISIBLE);
            textView.setText(value);
        }
    }

    @Override
    public void onClick(View v) {
        // A downloaded excerpt opens at once; otherwise a priority download starts and both
        // excerpt buttons stay disabled until the listener reports success or failure, and a
        // repeated click during an active download does nothing.
        if (v == readFragment || v == fragmentBlockReadFragment) {
            if (fragmentModule.isDownloaded()) {
                if (fragmentFormat == null) {
                    callback.readFragment(fragmentModule);
                } else {
                    callback.readFragment(fragmentModule, fragmentFormat);
                }
            } else {
                if (!downloadHelper.isDownloading(fragmentModule)) {
                    downloadHelper.addPriorityDownload(fragmentModule);
                    readFragment.setEnabled(false);
                    fragmentBlockReadFragment.setEnabled(false);
                }
            }
        } else if (v == fragmentBlockBuy || v == subBlockBuy) {
            callback.buy();

        } else if (v == author) {
            // Searches by the author text currently displayed, as set in setup.
            callback.doSearch(SearchType.Author, author.getText().toString());

        } else if (v == shareLink) {
            callback.shareLink();
        }
    }

    /**
     * Rebuilds the format buttons from scratch, so repeated setup calls don't add duplicates.
     */
    private void fillFormatsContainer(FullBookInfo bookInfo) {
        formatsContainer.removeAllViews();
        List<BookFormat> bookFormats = bookInfo.getBookFormats();
        bookFormatViews.clear();
        for (BookFormat format : bookFormats) {
            BookFormatView formatView = BookFormatView.newInstance(context, formatsContainer);
            String formatName = context.getString(format.labelResource());
            // The enum name is the module key and the localized label is what the button displays.
            DownloadModule bookDownload = ModulesProvider.get().forBook(context, bookInfo.getId(), format.name());
            // Only owners and subscribers get download styling: active when the file is on disk,
            // default when it is not; other users keep BookFormatView's own look.
            if (bookInfo.isPurchased() || purchaseManager.getSubscriptionManager().hasSubscription()) {
                if (!bookDownload.isDownloaded()) {
                    formatView.setButtonDrawable(R.drawable.button_format_drawable);
                    formatView.setTextColor(R.color.hl_all_text_color);
                } else {
                    formatView.setButtonDrawable(R.drawable.button_format_active);
                    formatView.setTextColor(R.color.hl_search_button_selected_text_color);
                }
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.book_screen_formats_right_margin);
            layoutParams.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.book_screen_formats_margins);
            // The module has to be set before the click listener below is built, because the
            // listener reads it from the view in its constructor.
            formatView.setDownloadModule(bookDownload);
            formatView.setFormatLabel(formatName);
            formatsContainer.addView(formatView, layoutParams);
            bookFormatViews.add(formatView);
            formatView.setOnClickListener(new FormatViewClickListener(formatView, format, formatName));
        }
    }

    private <T extends View> T findView(int viewId) {
        return container.findViewById(viewId);
    }

    /**
     * Opens or downloads the single format it was created for; it does nothing for users who
     * neither own the book nor subscribe.
     */
    private class FormatViewClickListener implements View.OnClickListener {

        private final BookFormatView formatView;
        private final BookFormat format;
        private final String formatName;
        private final DownloadModule downloadModule;

        private FormatViewClickListener(BookFormatView formatView, BookFormat format, String formatName) {
            this.formatView = formatView;
            this.format = format;
            this.formatName = formatName;
            this.downloadModule = formatView.getDownloadModule();
        }

        @Override
        public void onClick(View v) {
            if (fullBookInfo.isPurchased() || purchaseManager.getSubscriptionManager().hasSubscription()) {
                // Clicks are ignored while this format's download is running.
                if (!downloadHelper.isDownloading(downloadModule)) {
                    if (downloadModule.isDownloaded()) {
                        // Already downloaded: open the book
                        if (format == BookFormat.Ash) {
                            callback.openAshBook(downloadModule.getUnpackFolder());
                        } else {
                            callback.readBook(downloadModule.getFileForOpen(), formatName);
                        }
                    } else {
                        // A subscriber who has not bought the book downloads through the
                        // subscription manager, while an owner uses a plain priority download.
                        if (!fullBookInfo.isPurchased() && purchaseManager.getSubscriptionManager().hasSubscription()) {
                            purchaseManager.getSubscriptionManager().downloadBook(downloadHelper, fullBookInfo, downloadModule, format.name());
                        } else {
                            downloadHelper.addPriorityDownload(downloadModule);
                        }

                        // Marks the button as downloading until the listener receives a finished
                        // or failed event for this module.
                        formatView.setDownloading(true);
                    }
                }
            }
        }
    }

    /**
     * Registered only between onResume and onPause, so events that fire while the screen is paused
     * never reach these views.
     */
    private DownloadServiceHelper.Listener downloadListener = new DownloadServiceHelper.Listener() {

        @Override
        public void onDownloadFinished(String downloadId) {
        }

        @Override
        public void onProgress(String downloadId, long progress, long size) {
            for (BookFormatView formatView : BookFragmentDelegate.this.bookFormatViews) {
                DownloadModule downloadModule = formatView.getDownloadModule();
                if (downloadModule != null && downloadId.equalsIgnoreCase(downloadModule.getId())) {
                    // The percentage is computed in long before the cast, so large sizes don't
                    // overflow; 512 bytes of 2048 gives 25.
                    formatView.setProgress((int) (progress * 100 / size));
                }
            }
        }

        @Override
        public void onDownloadFinishedUI(String downloadId) {
            // A finished excerpt download re-enables both excerpt buttons and opens the reader at
            // once; any other id is checked against the format buttons.
            if (fragmentModule != null && downloadId.equalsIgnoreCase(fragmentModule.getId())) {
                readFragment.setEnabled(true);
                fragmentBlockReadFragment.setEnabled(true);
                if (fragmentFormat == null) {
                    callback.readFragment(fragmentModule);
                } else {
                    callback.readFragment(fragmentModule, fragmentFormat);
                }
            } else {
                for (BookFormatView formatView : bookFormatViews) {
                    DownloadModule downloadModule = formatView.getDownloadModule();
                    if (downloadModule != null && downloadId.equalsIgnoreCase(downloadModule.getId())) {
                        formatView.setDownloading(false);
                        // Gives the finished format the same active style that
                        // fillFormatsContainer uses for files already on disk.
                        formatView.setButtonDrawable(R.drawable.button_format_active);
                        formatView.setTextColor(R.color.hl_search_button_selected_text_color);
                    }
                }
            }

        }

        @Override
        public void onDownloadFailed(String downloadId) {
            // A failed excerpt download enables its buttons again, so it can be retried.
            if (fragmentModule != null && downloadId.equalsIgnoreCase(fragmentModule.getId())) {
                readFragment.setEnabled(true);
                fragmentBlockReadFragment.setEnabled(true);
            }
            // The failed format's button leaves the downloading state but keeps its earlier style,
            // so a new click can retry.
            for (BookFormatView formatView : BookFragmentDelegate.this.bookFormatViews) {
                DownloadModule downloadModule = formatView.getDownloadModule();
                if (downloadModule != null && downloadId.equalsIgnoreCase(downloadModule.getId())) {
                    formatView.setDownloading(false);
                }
            }
        }
    };


    /**
     * Implemented by the host screen, which performs every action this delegate cannot handle by
     * itself.
     */
    public interface Callback {

        void readBook(File file, String contentType);

        void readFragment(DownloadModule module);

        void readFragment(DownloadModule module, String contentType);

        void doSearch(SearchType searchType, String query);

        void openAshBook(File indexFile);

        void buy();

        void openCategory(String category);

        void openSubscriptionsScreen();

        void shareLink();
    }
}

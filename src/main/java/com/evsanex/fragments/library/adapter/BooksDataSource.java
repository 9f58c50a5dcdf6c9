/*
 * Binds book rows in the library lists. For each book it checks the download module of every
 * format to see whether anything is stored locally. It loads the cover, and then sets the row's
 * views from two flags: whether the book is purchased or covered by an active subscription, and
 * whether any format is downloaded.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.BookFormat;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.ModulesProvider;
import com.evsanex.user.PurchaseManager;

import java.util.ArrayList;
import java.util.List;

public class BooksDataSource extends DataSource<FullBookInfo, BookViewHolder> {

    private final BookViewHolder.OnClickListener onClickListener;
    private final PurchaseManager purchaseManager;

    public BooksDataSource(Context context, BookViewHolder.OnClickListener onClickListener) {
        super(context);
        this.onClickListener = onClickListener;
        // The purchase manager is looked up once and then used on every bind for the subscription
        // check and prices.
        purchaseManager = HLApplication.get().getPurchaseManager();
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_item_book, parent, false);
        return new BookViewHolder(view, onClickListener);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        FullBookInfo info = getItem(position);

        List<DownloadModule> modules = new ArrayList<>();
        boolean isAnyModuleDownloaded = false;
        // isAnyModuleDownloaded becomes true if at least one format's module is downloaded; a book
        // with no formats leaves it false.
        for (BookFormat bookFormat : info.getBookFormats()) {
            DownloadModule module = ModulesProvider.get().forBook(context, info.getId(), bookFormat.name());
            modules.add(module);
            isAnyModuleDownloaded |= module.isDownloaded();
        }

        // The item is set directly instead of through bind, so the click handlers report this
        // book.
        holder.item = info;
        holder.title.setText(info.getTitle());
        holder.author.setText(info.getAuthor());
        String imageUrl = RequestBuilder.constructBookIconUrl(
                context, info, holder.iconView.getLayoutParams().height);
        HLApplication.picasso().load(imageUrl).into(holder.iconView);

        // An active subscription counts as purchased for every book, whatever info.isPurchased
        // returns.
        boolean isPurchased = info.isPurchased() || purchaseManager.getSubscriptionManager().hasSubscription();
        // Purchased and not downloaded shows the arrow and the cloud, purchased and downloaded
        // shows the arrow and the delete button, and not purchased shows the price and the marker;
        // INVISIBLE keeps space reserved where GONE does not.
        holder.arrow.setVisibility(isPurchased ? View.VISIBLE : View.GONE);
        holder.priceLabel.setVisibility(isPurchased ? View.INVISIBLE : View.VISIBLE);
        holder.marker.setVisibility(isPurchased ? View.INVISIBLE : View.VISIBLE);
        holder.cloud.setVisibility(isPurchased && !isAnyModuleDownloaded ? View.VISIBLE : View.GONE);
        holder.deleteButton.setVisibility(isPurchased && isAnyModuleDownloaded ? View.VISIBLE : View.GONE);

        if (!isPurchased) {
            holder.priceLabel.setText(purchaseManager.getBookPrice(info));
            int marker = info.getBookMarkerDrawableId();
            // A marker id of 0 means no marker image, so the marker view is hidden but keeps its
            // space.
            if (marker == 0) {
                holder.marker.setVisibility(View.INVISIBLE);
            } else {
                holder.marker.setImageResource(marker);
            }
        }
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public boolean isHeader() {
        return false;
    }
}

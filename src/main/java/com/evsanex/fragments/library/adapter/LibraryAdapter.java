/*
 * Combines an ordered list of DataSources into one RecyclerView adapter laid out with SuperSLiM
 * sections. Each source's index is its view type. sectionsBegins holds the adapter position where
 * each source starts, and recalculateItemCount rebuilds it whenever any source reports a change.
 * Binding converts the adapter position back to the source's own position and sets each row's
 * section layout params. Touch gestures are passed on only for sources that support them.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.evsanex.R;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LinearSLM;

import java.util.ArrayList;
import java.util.List;

public class LibraryAdapter extends RecyclerView.Adapter<BaseViewHolder<?>> implements SectionIndexer {
    public static final String LOG_TAG = "LibraryAdapter";
    /**
     * The order of this list sets both the on-screen order of the sections and each source's view
     * type.
     */
    private final List<DataSource<?, ? extends BaseViewHolder<?>>> dataSources = new ArrayList<>();
    /**
     * Holds one start position per source. The constructor value and clearDataSources both reset
     * it to a single 0.
     */
    private int[] sectionsBegins = new int[]{0};
    private String[] sectionTitles = new String[0];

    private int itemCount;
    private int columns;

    /**
     * Both callbacks recount before notifying, so the RecyclerView never reads stale section
     * offsets.
     */
    private DataSource.DataSourceObserver dataSourceObserver = new DataSource.DataSourceObserver() {
        @Override
        public void onDataSetChanged() {
            recalculateItemCount();
            notifyDataSetChanged();
        }

        @Override
        public void onDataInserted(DataSource<?, ?> source, int position, int count) {
            recalculateItemCount();
            // position counts within the source; the adapter position adds where its section begins.
            notifyItemRangeInserted(sectionsBegins[dataSources.indexOf(source)] + position, count);
        }

    };
    /**
     * Is only reached for positions whose source supports gestures. It assumes the child view's
     * tag holds a BannerViewHolder.
     */
    private GestureDelegate gestureDelegate = new GestureDelegate() {
        @Override
        public void onSwipe(View view, int position, boolean left) {
            BannerViewHolder holder = ((BannerViewHolder) view.getTag());
            holder.onSwipe(left);
        }

        @Override
        public void onSingleTap(View view, int position) {
            BannerViewHolder holder = ((BannerViewHolder) view.getTag());
            holder.onSingleTap();
        }
    };

    public LibraryAdapter(Context context) {
        // The column count comes from resources, so it can vary with configuration.
        columns = context.getResources().getInteger(R.integer.library_columns);
    }

    /**
     * Only rows bound after this call use the new count, because columns is read in
     * onBindViewHolder.
     */
    public void setColumns(int columns) {
        this.columns = columns;
    }

    public <D, VH extends BaseViewHolder<D>> void addDataSource(DataSource<D, VH> dataSource) {
        dataSources.add(dataSource);
        dataSource.registerDataSetObserver(dataSourceObserver);
        recalculateItemCount();
        notifyDataSetChanged();
    }

    public void removeDataSource(DataSource dataSource) {
        dataSources.remove(dataSource);
        dataSource.unRegisterDataSetObserver(dataSourceObserver);
        recalculateItemCount();
        notifyDataSetChanged();
    }

    public void clearDataSources() {
        for (DataSource<?, ?> dataSource : dataSources) {
            dataSource.unRegisterDataSetObserver(dataSourceObserver);
        }
        dataSources.clear();
        // Starts again from a single 0 offset, the same as the field initialiser.
        sectionsBegins = new int[]{0};
        itemCount = 0;
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder<?> onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is the index of the data source, so each source inflates its own rows.
        return dataSources.get(viewType).onCreateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Uses the holder's view type, which is the index of the source it was created for, to
        // find the source.
        int sectionIndex = holder.getItemViewType();
        DataSource dataSource = dataSources.get(sectionIndex);
        int relativePosition = convertAbsolutePositionToDataSource(sectionIndex, position);
        dataSource.onBindViewHolder(holder, relativePosition);

        final View itemContainer = holder.itemView;
        GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemContainer.getLayoutParams());
        // Header rows span the full width.
        if (dataSource.isHeader()) {
            lp.headerDisplay = 1;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        lp.setSlm(dataSource.isHeader() ? LinearSLM.ID : GridSLM.ID);
        lp.setNumColumns(dataSource.isHeader() ? 1 : columns);
        // Every row of a source gets that source's start position as its first position, which
        // places them in one layout section.
        lp.setFirstPosition(sectionsBegins[sectionIndex]);
        itemContainer.setLayoutParams(lp);
    }

    @Override
    public void onViewRecycled(BaseViewHolder<?> holder) {
        super.onViewRecycled(holder);
        holder.onViewRecycled();
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Finds the first source whose range reaches past the position and which has items. For
        // example, counts 1, 0 and 3 give begins 0, 1 and 1. Position 0 maps to source 0, and
        // positions 1 to 3 map to source 2.
        int viewType = 0;
        // falls through to the last data source when no earlier non-empty section contains the position
        while (viewType < sectionsBegins.length - 1) {
            if (position < sectionsBegins[viewType + 1] && dataSources.get(viewType).getItemCount() > 0) {
                break;
            }
            viewType++;
        }
        return viewType;
    }

    private int convertAbsolutePositionToDataSource(int adapterIndex, int position) {
        // Subtracts the section start. For example, position 5 in a source that begins at 3
        // becomes 2.
        return position - sectionsBegins[adapterIndex];
    }

    /**
     * Fills sectionsBegins with running totals of item counts, then builds one section title per
     * adapter position.
     */
    private void recalculateItemCount() {
        itemCount = 0;
        sectionsBegins = new int[dataSources.size()];
        for (int i = 0; i < dataSources.size(); i++) {
            sectionsBegins[i] = itemCount;
            DataSource<?, ?> dataSource = dataSources.get(i);
            itemCount += dataSource.getItemCount();
        }

        // Each adapter position gets its own title entry, so section indexes and positions are the
        // same number.
        sectionTitles = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            int adapterIndex = getItemViewType(i);
            DataSource<?, ?> dataSource = dataSources.get(adapterIndex);
            sectionTitles[i] = dataSource.getSectionTitle(convertAbsolutePositionToDataSource(adapterIndex, i));
        }
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    @Override
    public int getPositionForSection(int section) {
        // Returns the section index unchanged, since there is one section for each position.
        return section;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Clamps the position just past the end to the last row. For example, with 4 items,
        // position 4 maps to section 3.
        return position == getItemCount() ? position - 1 : position;
    }

    /**
     * The position goes through the same source lookup as view types.
     */
    public boolean supportGestures(int position) {
        int sectionIndex = getItemViewType(position);
        DataSource dataSource = dataSources.get(sectionIndex);
        return dataSource.supportGestures();
    }

    public GestureDelegate getGestureDelegate() {
        return gestureDelegate;
    }
}

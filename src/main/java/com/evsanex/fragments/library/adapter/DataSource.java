/*
 * Provides the base for one section of the library list. It owns a list of items, inflates views
 * through a shared inflater, and binds items to holders by position within the section. Mutations
 * report to registered observers: a full change for add, clear and visibility toggles, or an
 * insert range for addItems. LibraryAdapter is the observer, and it maps those positions to
 * adapter positions. Subclasses can override getItemCount to show rows without backing items.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.database.Observable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class DataSource<D, VH extends BaseViewHolder<D>> {
    protected final Context context;
    protected final LayoutInflater inflater;
    private final List<D> items;
    private final DataSourceObservable observable = new DataSourceObservable();

    /**
     * The given list is stored as is, not copied, so outside changes to it bypass the
     * notifications.
     */
    public DataSource(Context context, List<D> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public DataSource(Context context) {
        this(context, new ArrayList<D>());
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Adding one item reports a full data change, not an insertion.
     */
    public void addItem(D item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addItems(Collection<D> items) {
        // The old size is the first new position. For example, 3 items plus 2 more reports an
        // insert at 3 with count 2.
        int start = this.items.size();
        this.items.addAll(items);
        notifyDataSetInserted(start, items.size());
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public D getItem(int position) {
        return items.get(position);
    }

    public void notifyDataSetChanged() {
        observable.notifyDataSetChanged();
    }

    public void notifyDataSetInserted(int start, int size) {
        observable.notifyDataSetInserted(this, start, size);
    }

    public void registerDataSetObserver(DataSourceObserver observer) {
        observable.registerObserver(observer);
    }

    public void unRegisterDataSetObserver(DataSourceObserver observer) {
        observable.unregisterObserver(observer);
    }

    /**
     * Sets holder.item before calling bind, so bind and click handlers can both rely on the field.
     */
    public void onBindViewHolder(VH holder, int position) {
        holder.item = getItem(position);
        holder.bind(getItem(position));
    }

    /**
     * Header sources are drawn full width in a single column. The others use the grid columns.
     */
    public abstract boolean isHeader();

    public String getSectionTitle(int position) {
        return "";
    }

    /**
     * Returns false by default. When it returns true, LibraryAdapter lets the gesture listener
     * handle touches on this source's rows.
     */
    boolean supportGestures() {
        return false;
    }

    /**
     * Builds on android.database.Observable, which throws if an observer is registered twice or
     * unregistered without having been registered.
     */
    private static class DataSourceObservable extends Observable<DataSourceObserver> {
        public void notifyDataSetChanged() {
            for (DataSourceObserver l : mObservers) {
                l.onDataSetChanged();
            }
        }

        public void notifyDataSetInserted(DataSource<?, ?> source, int position, int count) {
            for (DataSourceObserver l : mObservers) {
                l.onDataInserted(source, position, count);
            }
        }
    }

    /**
     * Positions passed to onDataInserted are relative to the source that fired the event.
     */
    public interface DataSourceObserver {
        void onDataSetChanged();

        void onDataInserted(DataSource<?, ?> source, int position, int count);
    }
}

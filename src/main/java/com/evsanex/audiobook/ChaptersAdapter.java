/*
 * RecyclerView adapter that lists chapter names, marks the row whose id equals the current
 * chapter's id with a visible play badge and the selected background, and passes row taps to an
 * OnClickListener.
 */
package com.evsanex.audiobook;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.audiobook.model.Chapter;

import java.util.ArrayList;
import java.util.List;

public class ChaptersAdapter extends RecyclerView.Adapter<ChaptersAdapter.ViewHolder> {

    private List<Chapter> chapters = new ArrayList<>();
    private Chapter currentChapter;
    private OnClickListener onClickListener;

    public void setChapters(List<Chapter> chapters) {
        // The list is held by reference, not copied; notifyDataSetChanged rebinds every row.
        this.chapters = chapters;
        notifyDataSetChanged();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setCurrentChapter(Chapter currentChapter) {
        // Every row is rebound so both the old and the new current row change appearance.
        this.currentChapter = currentChapter;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chapter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Chapter chapter = chapters.get(position);
        holder.title.setText(chapter.getName());
        // currentChapter must be set before any row is bound, since its id is read for each row;
        // chapters match by id, not by object.
        boolean isCurrentChapter =chapter.getId().equals(currentChapter.getId());
        // INVISIBLE rather than GONE keeps the badge's space, so titles stay aligned across rows.
        holder.playBadge.setVisibility(isCurrentChapter ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(isCurrentChapter ? R.color.audio_book_chapter_item_selected_background_color : R.color.audio_book_chapter_item_background_color));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClickListener must be set before a row is tapped.
                onClickListener.onChapterClick(chapter);
            }
        });
    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }

    public interface OnClickListener {
        void onChapterClick(Chapter chapter);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        View playBadge;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.chapterTitle);
            playBadge = itemView.findViewById(R.id.playBadge);
        }
    }
}

/*
 * Keeps its own copy of the items, which updateList replaces as a whole, and binds each item to an
 * item_course row. Binding asks the subclass for the name, the status text and three button flags,
 * and hides the status line when it is empty. Each row gets one click listener, made when the
 * holder is created. It sends taps on the row and on its three buttons to the
 * CourseListItemClickListener, looking up the item by the holder's position at the moment of the
 * tap.
 */
package ru.selnevia.android.ui.screens.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.selnevia.android.R;

/**
 * One row layout for every course list: name, state text and the buttons that the list offers.
 * Subclasses say what a row shows and which buttons it has.
 */
public abstract class BaseCourseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseCourseRecyclerAdapter.ViewHolder> {

    /**
     * Protected so subclasses can resolve string resources in getStatus.
     */
    protected final Context mContext;
    private final CourseListItemClickListener<T> mListener;
    /**
     * A private copy, so later changes to the caller's list show only after the next updateList.
     */
    private final List<T> mItems = new ArrayList<>();

    protected BaseCourseRecyclerAdapter(Context context, CourseListItemClickListener<T> listener) {
        mContext = context;
        mListener = listener;
    }

    public void updateList(List<T> items) {
        // A null list simply empties the adapter. With no per-item diff kept, notifyDataSetChanged
        // redraws every row.
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    protected abstract String getName(T item);

    protected abstract String getStatus(T item);

    /**
     * The defaults are no download, no archive and delete shown; subclasses override them.
     */
    protected boolean hasDownloadButton(T item) {
        return false;
    }

    protected boolean hasArchiveButton(T item) {
        return false;
    }

    protected boolean hasDeleteButton(T item) {
        return true;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_course, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time instead of being captured here, because a holder is reused for
                // other positions. It is NO_POSITION while the row is being removed or has not
                // been laid out.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION || mListener == null) {
                    return;
                }
                T item = mItems.get(position);
                // Identity comparison against the holder's own buttons picks the callback; any
                // other view is the row itself.
                if (v == holder.mDownloadButton) {
                    mListener.onItemDownloadClick(position, item);
                } else if (v == holder.mArchiveButton) {
                    mListener.onItemArchiveClick(position, item);
                } else if (v == holder.mDeleteButton) {
                    mListener.onItemDeleteClick(position, item);
                } else {
                    mListener.onItemClick(position, item);
                }
            }
        };
        // Set once per holder. Binding only changes visibility, so a hidden button keeps its
        // listener but cannot be tapped.
        view.setOnClickListener(clickListener);
        holder.mDownloadButton.setOnClickListener(clickListener);
        holder.mArchiveButton.setOnClickListener(clickListener);
        holder.mDeleteButton.setOnClickListener(clickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        T item = mItems.get(position);
        holder.mNameView.setText(getName(item));
        String status = getStatus(item);
        holder.mStatusView.setText(status);
        // A null or empty status hides the line, leaving the name alone in the row.
        holder.mStatusView.setVisibility(TextUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
        holder.mDownloadButton.setVisibility(hasDownloadButton(item) ? View.VISIBLE : View.GONE);
        holder.mArchiveButton.setVisibility(hasArchiveButton(item) ? View.VISIBLE : View.GONE);
        holder.mDeleteButton.setVisibility(hasDeleteButton(item) ? View.VISIBLE : View.GONE);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView mNameView;
        final TextView mStatusView;
        final Button mDownloadButton;
        final Button mArchiveButton;
        final Button mDeleteButton;

        ViewHolder(View itemView) {
            super(itemView);
            mNameView = itemView.findViewById(R.id.text_view_course_name);
            mStatusView = itemView.findViewById(R.id.text_view_course_status);
            mDownloadButton = itemView.findViewById(R.id.button_course_download);
            mArchiveButton = itemView.findViewById(R.id.button_course_archive);
            mDeleteButton = itemView.findViewById(R.id.button_course_delete);
        }
    }
}

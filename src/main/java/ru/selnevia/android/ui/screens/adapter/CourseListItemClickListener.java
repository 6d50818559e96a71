package ru.selnevia.android.ui.screens.adapter;

/**
 * Receives the taps on a course list row and on its buttons.
 */
public interface CourseListItemClickListener<T> {

    /**
     * Position is the adapter position at the moment of the tap.
     */
    void onItemClick(int position, T item);

    void onItemArchiveClick(int position, T item);

    void onItemDeleteClick(int position, T item);

    void onItemDownloadClick(int position, T item);
}

/*
 * Shared base for the course list screens. It inflates a layout holding a RecyclerView, a
 * SwipeRefreshLayout and a ViewSwitcher, wires the list to the adapter a subclass supplies, and
 * requires the host activity to implement ScormPagerInterface. Subclasses push data into their
 * adapter and then call invalidateViewSwitcher to choose between the list and the switcher's other
 * child. The item picked for a pending confirmation lives in mSelectedModel, which is saved to and
 * restored from the instance state, so it survives recreation while a dialog is open.
 */
package ru.selnevia.android.ui.screens.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import java.io.Serializable;

import ru.selnevia.android.R;
import ru.selnevia.android.ui.screens.adapter.CourseListItemClickListener;
import ru.selnevia.android.ui.screens.settings.SettingsActivity;
import ru.selnevia.android.ui.support.BaseCommandFragment;
import android.support.v7.widget.DividerItemDecoration;

/**
 * T must be Serializable so the selected item can be written into the saved-state Bundle.
 */
public abstract class BaseCoursesListFragment<T extends Serializable> extends BaseCommandFragment implements CourseListItemClickListener<T> {

    protected ViewSwitcher mViewSwitcher;
    protected RecyclerView mRecyclerView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    protected ScormPagerInterface mPagerInterface;
    /**
     * Set by subclasses when a confirmation dialog opens and read in their onActivityResult; null
     * when nothing is pending.
     */
    protected T mSelectedModel;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ScormPagerInterface) {
            mPagerInterface = (ScormPagerInterface) activity;
        } else {
            // Attaching to any other activity fails at once, so subclasses can use mPagerInterface
            // without a null check between attach and detach.
            throw new RuntimeException("BaseCoursesListFragment must be attached to activities " +
                    "that implement ScormPagerInterface!");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mPagerInterface = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_updateble, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mViewSwitcher = (ViewSwitcher) view.findViewById(R.id.view_switcher);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        view.findViewById(R.id.button_open_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            }
        });

        // Each subclass decides through isSwipeRefreshEnabled whether the pull gesture works.
        mSwipeRefreshLayout.setEnabled(isSwipeRefreshEnabled());
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        mRecyclerView.setHasFixedSize(true);
        // getAdapter is first called here, so subclasses create their adapter lazily in it, and it
        // exists once this method returns.
        mRecyclerView.setAdapter(getAdapter());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        if (savedInstanceState != null) {
            // Unchecked cast: the value under this key is whatever onSaveInstanceState wrote, of
            // type T or null.
            mSelectedModel = (T) savedInstanceState.getSerializable("mSelectedModel");
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("mSelectedModel", mSelectedModel);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onServiceCallback(String requestTag, Intent requestIntent, int resultCode, Bundle data) {

    }

    protected abstract boolean isSwipeRefreshEnabled();

    protected abstract RecyclerView.Adapter<? extends RecyclerView.ViewHolder> getAdapter();

    /**
     * No-op defaults, so each subclass overrides only the item actions it handles.
     */
    @Override
    public void onItemClick(int position, T course) {
    }

    @Override
    public void onItemArchiveClick(int position, T course) {
    }

    @Override
    public void onItemDeleteClick(int position, T course) {
    }

    @Override
    public void onItemDownloadClick(int position, T course) {
    }

    /**
     * Shows child 0 when the adapter has at least one item and child 1 otherwise, including when
     * the RecyclerView or its adapter is null; for example, an empty cursor gives zero items and
     * so child 1.
     */
    protected void invalidateViewSwitcher() {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null
                && mRecyclerView.getAdapter().getItemCount() > 0) {
            mViewSwitcher.setDisplayedChild(0);
        } else {
            mViewSwitcher.setDisplayedChild(1);
        }
    }
}

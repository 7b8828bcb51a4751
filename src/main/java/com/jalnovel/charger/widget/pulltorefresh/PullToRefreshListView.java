/*
 * Supplies a plain ListView with the pull header added as its first, non-selectable header row,
 * and treats it as ready for a pull only when the first row is fully shown at the top. setAdapter
 * and setOnItemClickListener pass straight through to that ListView.
 */
package com.jalnovel.charger.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose first row is the pull header, so item clicks arrive one position ahead of
 * the adapter.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        ListView listView = new ListView(context);
        // Runs from the base constructor after mHeader exists; isSelectable false keeps the header
        // from being clicked as an item.
        listView.addHeaderView(mHeader, null, false);
        return listView;
    }

    @Override
    protected boolean isReadyForPull() {
        // An empty list is always ready; otherwise the first child must not be scrolled above the
        // top padding.
        return mRefreshableView.getFirstVisiblePosition() == 0 && (mRefreshableView.getChildCount() == 0
                || mRefreshableView.getChildAt(0).getTop() >= mRefreshableView.getPaddingTop());
    }

    public void setAdapter(ListAdapter adapter) {
        mRefreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mRefreshableView.setOnItemClickListener(listener);
    }
}

package com.jalnovel.charger.widget.pulltorefresh.internal;

import android.view.View;

/**
 * Gives access to a view's empty-view setter, both the public one and an
 * internal variant.
 */
public interface EmptyViewMethodAccessor {
    public void setEmptyView(View emptyView);

    /**
     * Kept apart from setEmptyView, so implementations may handle the two differently.
     */
    public void setEmptyViewInternal(View emptyView);
}

/*
 * onInterceptTouchEvent records where a touch goes down and takes over the gesture once it moves
 * down past the touch slop, while isReadyForPull reports the child at its top and no refresh is
 * running. onTouchEvent then sizes mHeader to half the distance pulled and switches its label at
 * mThreshold. On release it either enters the refreshing state at the threshold height or
 * collapses through onRefreshComplete. The label setters take effect only at the next
 * updateHeader.
 */
package com.jalnovel.charger.widget.pulltorefresh;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Wraps a refreshable view. Pulling down while it is at its top grows the header by half the
 * finger's travel; letting go past the threshold shows the refreshing label and calls
 * OnRefreshListener.onRefresh until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout implements ILoadingLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Header built in code; the subclass places it. */
    protected final TextView mHeader;
    /**
     * Built by createRefreshableView during this class's constructor, before the subclass's own
     * fields are initialised; mHeader already exists then, so the subclass can place it.
     */
    protected final T mRefreshableView;
    /**
     * 60 dp in pixels: the header height at which a release starts a refresh.
     */
    private final int mThreshold;
    private final int mTouchSlop;
    private CharSequence mPullLabel = "下拉刷新";
    private CharSequence mReleaseLabel = "松开立即刷新";
    private CharSequence mRefreshingLabel = "正在刷新...";
    /**
     * Second header line when set; null shows the state label alone.
     */
    private CharSequence mLastUpdatedLabel;
    /**
     * The label currently shown, kept so setLastUpdatedLabel can redraw the header without
     * changing state.
     */
    private CharSequence mStateLabel = mPullLabel;
    private OnRefreshListener<T> mOnRefreshListener;
    private float mDownY;
    /**
     * True once this view owns the current gesture, from the intercepting move until up or cancel.
     */
    private boolean mDragging;
    /**
     * While true no new pull starts; it is cleared only in onRefreshComplete.
     */
    private boolean mRefreshing;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        // Starts collapsed; only a pull gives it height.
        mHeader.setHeight(0);
        updateHeader(mPullLabel);
        mRefreshableView = createRefreshableView(context);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context);

    protected abstract boolean isReadyForPull();

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Called by the owner when loading ends; a release below the threshold also comes here to
     * collapse the header.
     */
    public void onRefreshComplete() {
        mRefreshing = false;
        mHeader.setHeight(0);
        updateHeader(mPullLabel);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            // Every new gesture starts undecided.
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mRefreshing
                && ev.getY() - mDownY > mTouchSlop && isReadyForPull()) {
            // The pull must go downward by more than the touch slop, so taps and upward scrolls
            // stay with the child.
            mDragging = true;
        }
        // Once this returns true, the child gets ACTION_CANCEL and the remaining events go to
        // onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return false;
        }
        // Half the finger's travel from the down point, never negative: 300 px down gives 150 px,
        // past a 120 px threshold at density 2, so the release label shows.
        int height = (int) Math.max(0, (ev.getY() - mDownY) / 2);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mHeader.setHeight(height);
                updateHeader(height >= mThreshold ? mReleaseLabel : mPullLabel);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                // A cancel never refreshes, however far the pull went.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && height >= mThreshold) {
                    mRefreshing = true;
                    // Holds the header at the threshold height while refreshing.
                    mHeader.setHeight(mThreshold);
                    updateHeader(mRefreshingLabel);
                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onRefresh(this);
                    }
                } else {
                    onRefreshComplete();
                }
                break;
        }
        return true;
    }

    private void updateHeader(CharSequence stateLabel) {
        mStateLabel = stateLabel;
        // With a last-updated label the header shows two lines, the state first.
        mHeader.setText(mLastUpdatedLabel == null ? stateLabel : stateLabel + "\n" + mLastUpdatedLabel);
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        mPullLabel = pullLabel;
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        mRefreshingLabel = refreshingLabel;
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        mReleaseLabel = releaseLabel;
    }

    @Override
    public void setTextTypeface(Typeface tf) {
        mHeader.setTypeface(tf);
    }

    @Override
    public void setLoadingDrawable(Drawable imageDrawable) {
        mHeader.setCompoundDrawablesWithIntrinsicBounds(imageDrawable, null, null, null);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        mLastUpdatedLabel = label;
        updateHeader(mStateLabel);
    }
}

/*
 * Wraps each adapter row in a FrameLayout holding the caller's view and a row of buttons built by
 * the SwipeMenuCreator, and slides both sideways by one shared offset so that a leftward drag
 * reveals the buttons. setAdapter wraps the caller's adapter, and its getView resets every
 * recycled row to closed. onInterceptTouchEvent records the down point and the touched row,
 * startSwipe claims a mostly horizontal drag, and onTouchEvent tracks the offset until release,
 * when the row snaps open or shut. mOpenRow names the one open row; a down anywhere outside its
 * menu closes it, and mClosing then swallows the rest of that gesture.
 */
package com.jalnovel.charger.widget.swipemenulistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Swiping a row left slides in the menu the SwipeMenuCreator filled for it; a touch elsewhere
 * or smoothCloseMenu slides it back.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	/**
	 * Width of each menu button in dp, turned into pixels per row with the display density: at
	 * density 2.0 a button is 180 px, so a three-item menu is 540 px wide.
	 */
	private static final int ITEM_WIDTH_DP = 90;

	private final int mTouchSlop;
	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	/**
	 * Row under the latest ACTION_DOWN, or null when the down hits no position or a child that is
	 * not a MenuRow; every later step of the gesture works on this row.
	 */
	private MenuRow mTouchRow;
	private MenuRow mOpenRow;
	private float mDownX;
	private float mDownY;
	/**
	 * Offset the touched row had at the down, so dragging an already open row continues from its
	 * open position instead of jumping back to 0.
	 */
	private int mStartOffset;
	private boolean mSwiping;
	/**
	 * Set when the down only closed the open menu; onTouchEvent then consumes the rest of that
	 * gesture, and the next down clears it.
	 */
	private boolean mClosing;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	/**
	 * mOpenRow is forgotten as soon as the animation starts, so a second call does nothing even
	 * while the row is still sliding shut.
	 */
	public void smoothCloseMenu() {
		if (mOpenRow != null) {
			mOpenRow.smoothTo(0);
			mOpenRow = null;
		}
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new BaseAdapter() {
			@Override
			public int getCount() {
				return adapter.getCount();
			}

			@Override
			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			@Override
			public boolean hasStableIds() {
				return adapter.hasStableIds();
			}

			@Override
			public int getItemViewType(int position) {
				return adapter.getItemViewType(position);
			}

			@Override
			public int getViewTypeCount() {
				return adapter.getViewTypeCount();
			}

			@Override
			public boolean areAllItemsEnabled() {
				return adapter.areAllItemsEnabled();
			}

			@Override
			public boolean isEnabled(int position) {
				return adapter.isEnabled(position);
			}

			// Observers go straight to the caller's adapter, because the wrapper never calls
			// notifyDataSetChanged itself; this is how the caller's data changes reach the list.
			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				adapter.registerDataSetObserver(observer);
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				adapter.unregisterDataSetObserver(observer);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				MenuRow row = (MenuRow) convertView;
				// The caller gets the recycled row's inner view as its convertView, so its own
				// reuse still works through the wrapper.
				View content = adapter.getView(position, row == null ? null : row.mContent, parent);
				// A new MenuRow is built when nothing was recycled or when the caller returned a
				// different view, and building one runs the menu creator again.
				if (row == null || row.mContent != content) {
					row = new MenuRow(content);
				}
				// A recycled open row now shows another position, so it must stop counting as the
				// open row.
				if (row == mOpenRow) {
					mOpenRow = null;
				}
				row.mPosition = position;
				// The running animation is cancelled before resetting; otherwise its later updates
				// would slide the reused row open again.
				if (row.mAnimator != null) {
					row.mAnimator.cancel();
				}
				row.setOffset(0);
				return row;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSwiping = false;
			mClosing = false;
			int position = pointToPosition((int) mDownX, (int) mDownY);
			// getChildAt counts only visible children, so the adapter position is shifted:
			// position 12 with first visible 10 is child 2.
			View view = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			mTouchRow = view instanceof MenuRow ? (MenuRow) view : null;
			mStartOffset = mTouchRow == null ? 0 : mTouchRow.mOffset;
			// a touch outside the open menu only closes it
			if (mOpenRow != null && (mTouchRow != mOpenRow || mDownX < mOpenRow.getWidth() - mOpenRow.mOffset)) {
				// The menu's left edge is getWidth() - mOffset: with width 1080 and offset 540 it
				// begins at 540, so a down at x 300 on the open row, or any down on another row,
				// closes it. Returning true steers the rest of the gesture to onTouchEvent.
				smoothCloseMenu();
				mClosing = true;
				return true;
			}
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mClosing) {
			return true;
		}
		int action = ev.getActionMasked();
		// Until a swipe starts, downs, ups and moves that startSwipe rejects go to ListView for
		// its own scrolling and clicks.
		if (!mSwiping && (action != MotionEvent.ACTION_MOVE || !startSwipe(ev))) {
			return super.onTouchEvent(ev);
		}
		// The offset is the start offset plus the leftward distance, held within 0 to mMenuWidth:
		// start 0, down at 600, now at 450 gives 150; a rightward drag on a closed row gives 0.
		int offset = Math.max(0, Math.min(mTouchRow.mMenuWidth, mStartOffset + (int) (mDownX - ev.getX())));
		if (action == MotionEvent.ACTION_MOVE) {
			mTouchRow.setOffset(offset);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mSwiping = false;
			// A cancel always closes; an up opens only past half the menu: with a 540 px menu, 271
			// opens and 270 closes.
			boolean open = action == MotionEvent.ACTION_UP && offset > mTouchRow.mMenuWidth / 2;
			mTouchRow.smoothTo(open ? mTouchRow.mMenuWidth : 0);
			mOpenRow = open ? mTouchRow : null;
		}
		return true;
	}

	private boolean startSwipe(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		// A swipe needs a row with a non-empty menu and a move past the touch slop that is more
		// horizontal than vertical; either direction qualifies. mSwiping then stays true until
		// release.
		if (mTouchRow != null && mTouchRow.mMenuWidth > 0 && Math.abs(dx) > mTouchSlop
				&& Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
			mSwiping = true;
			// stop the list's own press, click and scroll for this gesture
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		return mSwiping;
	}

	/**
	 * A row: the adapter's view, with the menu parked beyond its right edge.
	 */
	private class MenuRow extends FrameLayout {
		/**
		 * Never replaced; getView compares it with what the adapter returns to decide whether the
		 * row can be reused.
		 */
		final View mContent;
		final SwipeMenu mMenu = new SwipeMenu();
		final LinearLayout mMenuView;
		/**
		 * Zero when no creator is set or it adds no items, and startSwipe then refuses to swipe
		 * the row.
		 */
		final int mMenuWidth;
		/**
		 * Updated by getView on each reuse and read only when a button is clicked, so a recycled
		 * row reports the position it shows now.
		 */
		int mPosition;
		int mOffset;
		ValueAnimator mAnimator;

		MenuRow(View content) {
			super(SwipeMenuListView.this.getContext());
			mContent = content;
			// The creator is read when the row is built, so setMenuCreator affects only rows built
			// afterwards, and create receives no position.
			if (mMenuCreator != null) {
				mMenuCreator.create(mMenu);
			}
			mMenuView = new LinearLayout(getContext());
			int itemWidth = (int) (ITEM_WIDTH_DP * getResources().getDisplayMetrics().density);
			List<SwipeMenuItem> items = mMenu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				final int index = i;
				TextView itemView = new TextView(getContext());
				itemView.setText(items.get(i).title);
				itemView.setTextColor(Color.WHITE);
				itemView.setGravity(Gravity.CENTER);
				itemView.setBackgroundColor(items.get(i).background);
				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnMenuItemClickListener != null) {
							mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index);
						}
					}
				});
				mMenuView.addView(itemView, new LinearLayout.LayoutParams(itemWidth, LayoutParams.MATCH_PARENT));
			}
			mMenuWidth = itemWidth * items.size();
			addView(content);
			addView(mMenuView, new LayoutParams(mMenuWidth, LayoutParams.MATCH_PARENT, Gravity.END));
			setOffset(0);
		}

		/**
		 * Content moves left by the offset while the menu moves from mMenuWidth to 0: with a 540
		 * px menu at offset 200, content is at -200 and the menu at 340, so its left edge meets
		 * the content's right edge.
		 */
		void setOffset(int offset) {
			mOffset = offset;
			mContent.setTranslationX(-offset);
			mMenuView.setTranslationX(mMenuWidth - offset);
		}

		void smoothTo(int offset) {
			if (mAnimator != null) {
				mAnimator.cancel();
			}
			// The animation starts from the current offset, so a row reversed mid-slide continues
			// smoothly; cancelling the earlier animator keeps two animators from writing the
			// offset.
			mAnimator = ValueAnimator.ofInt(mOffset, offset);
			mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					setOffset((Integer) animation.getAnimatedValue());
				}
			});
			mAnimator.start();
		}
	}
}

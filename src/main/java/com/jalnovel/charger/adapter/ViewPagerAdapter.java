/*
 * Runs an endlessly scrolling, auto-advancing image banner on a ViewPager, with one indicator dot
 * per image. setItems picks the mode. With two or more images it builds the page views and dots,
 * attaches itself as adapter and page listener, and starts the timer. With fewer it hides the
 * pager and dots and shows a single ImageView instead. The Handler moves to the next page every
 * delay milliseconds while status is 0. onPause and onStop end that chain, and onResume restarts
 * it.
 */
package com.jalnovel.charger.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnovel.charger.R;
import com.jalnovel.charger.activity.AdvertiseContentActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
	private List<BitmapDrawable> mImages = new ArrayList<BitmapDrawable>();
	List<ViewPageItem> items;
	/**
	 * There are two rows of imageCount views, so neighbouring pages that show the same image get
	 * different view instances.
	 */
	private ImageView[][] mImageViews;
	private ImageView[] mDots;
	private int imageCount;
	private Context context;
	private ViewPager viewPager;
	LinearLayout dotLayout;
	ImageView		singleImage;
	private final long delay = 3000;
	private final int AUTO = 0;

	public ViewPagerAdapter(Context context, ViewPager viewPager, LinearLayout dotLayout, ImageView singleImage
	        , List<ViewPageItem> items) {
		super();
		this.context = context;
		this.viewPager = viewPager;
		this.dotLayout = dotLayout;
		this.singleImage = singleImage;
		setItems(items);
	}

	/**
	 *  创建ViewPager展示的View集合
	 */
	private void createImageViews() {
		// Old views are detached and their listeners cleared before the arrays are rebuilt, so
		// views built for earlier items do not stay in the pager.
		if (mImageViews != null) {
			for (int i = 0; i < mImageViews.length; i++) {
				for (int j = 0; j < mImageViews[0].length; j++) {
					mImageViews[i][j].setOnClickListener(null);
					ViewGroup parent = (ViewGroup) mImageViews[i][j].getParent();
					if (parent != null) {
						parent.removeView(mImageViews[i][j]);
					}
				}
			}
		}
		mImageViews = new ImageView[2][imageCount];
		mImageViews[0] = new ImageView[imageCount];
		mImageViews[1] = new ImageView[imageCount];
		for (int i = 0; i < mImageViews.length; i++) {
			for (int j = 0; j < mImageViews[0].length; j++) {
				ImageView iv = new ImageView(context);
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// The views in both rows share the same BitmapDrawable for a given image index.
				iv.setBackgroundDrawable(mImages.get(j));
				mImageViews[i][j] = iv;
				final String content = items.get(j).content;
				// Only items with non-empty content are clickable, and a click opens
				// AdvertiseContentActivity with the content as its "url" extra.
				if (!TextUtils.isEmpty(content)) {
					mImageViews[i][j].setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(context, AdvertiseContentActivity.class);
							i.putExtra("url", content);
							context.startActivity(i);
						}
					});
				}
			}
		}
	}

	/**
	  * 创建小点作为页面标识的图标
	  */
	private void initDots(LinearLayout dotLayout) {
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		// Sizes are scaled from a 1080-pixel-wide design. For example, at 720 pixels the ratio
		// 0.666667 gives a dot size of (int) 11.33 = 11 and a margin of (int) 6.00 = 6.
		int dotSize = (int) (divideWidth(screenWidth, 1080, 6) * 17.0);
		int margin = (int) (divideWidth(screenWidth, 1080, 6) * 9.0);

		dotLayout.removeAllViews();
		mDots = new ImageView[imageCount];
		for (int i = 0; i < imageCount; i++) {
			ImageView iv = new ImageView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize, dotSize);
			lp.leftMargin = margin;
			lp.rightMargin = margin;
			lp.topMargin = margin;
			lp.bottomMargin = margin;
			iv.setLayoutParams(lp);
			iv.setImageResource(R.drawable.dot_normal);
			dotLayout.addView(iv);
			mDots[i] = iv;
		}
		mDots[0].setImageResource(R.drawable.dot_selected);
	}

	/**
	 * Divides the two widths as BigDecimal values, rounding half-up to retainValue decimal places.
	 * 1080 over 1080 gives 1.0, so the full-width sizes are 17 and 9 pixels.
	 */
	public double divideWidth(int devideWidth, int divisorWidth, int retainValue) {
		BigDecimal  devideWidthBig = new BigDecimal(Double.toString(devideWidth));
		BigDecimal divisorWidthBig = new BigDecimal(Double.toString(divisorWidth));
		return devideWidthBig.divide(divisorWidthBig, retainValue, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	public int getCount() {
		// The count is effectively unbounded so the user can keep swiping in either direction, and
		// positions are mapped back onto the images with modulo.
		return Integer.MAX_VALUE;
	}

	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public Object instantiateItem(ViewGroup container, int position) {
		ImageView view;
		if (imageCount == 1) {
			// The row alternates with each full cycle. For example, with 3 images, position 5 maps
			// to row 1, index 2, and position 6 maps to row 0, index 0.
			view = mImageViews[(position / imageCount) % 2][0];
		} else {
			((ViewPager) container).addView(mImageViews[(position / imageCount) % 2][position % imageCount], 0);
			view = mImageViews[(position / imageCount) % 2][position % imageCount];
		}
		return view;
	}

	public void destroyItem(ViewGroup container, int position, Object object) {
		if (imageCount == 1) {
			((ViewPager) container).removeView(mImageViews[(position / imageCount) % 2][0]);
		} else {
			((ViewPager) container).removeView(mImageViews[(position / imageCount) % 2][position % imageCount]);
		}
	}

	/**
	 * 设置选中的tip的背景
	 * 
	 * @param currentPosition
	 *            由于你不清楚当前点击的是第几张图片，所以由OnPageChangeListener的onPageSelected方法传入
	 */
	public void setCurrentDot(int currentPosition) {
		for (int i = 0; i < mDots.length; i++) {
			/*设置当前的图标为高亮色，其他为默认色*/
			if (i == currentPosition) {
				mDots[i].setImageResource(R.drawable.dot_selected);
			} else {
				mDots[i].setImageResource(R.drawable.dot_normal);
			}
		}
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageSelected(int position) {
		// mDots exists only after initDots, which setItems calls only when there is more than one
		// image.
		setCurrentDot(position % imageCount);
	}

	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * 0 means running (also the default), 1 paused and 2 stopped, and only state 0 lets the timer
	 * continue.
	 */
	private int status;

	public void onPause() {
		status = 1;
	}

	public void onResume() {
		// A timer is scheduled only after a pause or stop, and removeMessages stops a second chain
		// from running in parallel.
		if (status != 0) {
			status = 0;
			if (imageCount > 1) {
				mHandler.removeMessages(AUTO);
				mHandler.sendEmptyMessageDelayed(AUTO, delay);
			}
		}
	}

	public void onStop() {
		status = 2;
	}

	/**
	 * Field initialisers run before the constructor body, so this handler already exists when the
	 * constructor calls setItems.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case AUTO:
				// When a message arrives in any other state, it is dropped without rescheduling,
				// which ends the chain until onResume.
				if (status == 0) {
					int index = viewPager.getCurrentItem();
					viewPager.setCurrentItem(index + 1);
					mHandler.sendEmptyMessageDelayed(AUTO, delay);
				}

				break;
			}

		}

	};

	/**
	 * items must be non-null. An empty list shows singleImage with no background.
	 */
	public void setItems(List<ViewPageItem> items) {
		this.items = items;
		mImages.clear();
		for (ViewPageItem item : items) {
			mImages.add(new BitmapDrawable(item.bitmap));
		}
		imageCount = mImages.size();
		if (imageCount > 1) {
			viewPager.setVisibility(View.VISIBLE);
			dotLayout.setVisibility(View.VISIBLE);
			singleImage.setVisibility(View.GONE);
			createImageViews();
			viewPager.setAdapter(this);
			viewPager.setOnPageChangeListener(this);
			initDots(dotLayout);
			// Starting at imageCount * 50 lands on image 0 with room to swipe backwards. For
			// example, with 3 images the pager starts at 150, and 150 % 3 = 0.
			viewPager.setCurrentItem(imageCount * 50);
			// Clears any pending tick so repeated setItems calls do not speed up the rotation.
			mHandler.removeMessages(AUTO);
			mHandler.sendEmptyMessageDelayed(AUTO, delay);
		} else {
			viewPager.setVisibility(View.GONE);
			dotLayout.setVisibility(View.GONE);
			singleImage.setVisibility(View.VISIBLE);
			if (imageCount > 0) {
				singleImage.setBackgroundDrawable(mImages.get(0));
			}
		}
	}
}

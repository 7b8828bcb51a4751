package com.jalnovel.charger.widget.swipemenulistview;

/**
 * One button of a SwipeMenu: white title on a background colour.
 */
public class SwipeMenuItem {

	final String title;
	final int background;

	public SwipeMenuItem(String title, int background) {
		this.title = title;
		this.background = background;
	}
}

package com.jalnovel.charger.widget.swipemenulistview;

/**
 * Fills a SwipeMenu with its items.
 *
 */
public interface SwipeMenuCreator {

	/**
	 * Items are added to the given menu in place; nothing is returned.
	 */
	public void create(SwipeMenu menu);

}

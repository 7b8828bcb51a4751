/*
 * Pairs a banner bitmap with the text passed as its click target.
 */
package com.jalnovel.charger.adapter;

import android.graphics.Bitmap;

public class ViewPageItem {
	Bitmap bitmap;
	String  content;

	public ViewPageItem(Bitmap bitmap, String content) {
		this.bitmap = bitmap;
		this.content = content;
	}
}

/*
 * Counts down on a button. Each tick shows the remaining whole seconds in the button's text, and
 * on finish it restores the original text and enables the button.
 */
package com.jalnovel.charger.widget;

import android.os.CountDownTimer;
import android.widget.Button;

public class MyCountDownTimer extends CountDownTimer {
	private Button button;
	private String originalMsg;
	private String dynamicMsgPattern;

	public MyCountDownTimer(long millisInFuture, long countDownInterval,
			Button button, String originalMsg, String dynamicMsgPattern) {
		super(millisInFuture, countDownInterval);
		this.button = button;
		this.originalMsg = originalMsg;
		this.dynamicMsgPattern = dynamicMsgPattern;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Integer division truncates, so with the pattern "Retry in %ds" and 4,999 ms left, the
		// button reads "Retry in 4s".
		String msg = String.format(dynamicMsgPattern,
				millisUntilFinished / 1000);
		button.setText(msg);
	}

	@Override
	public void onFinish() {
		button.setText(originalMsg);
		button.setEnabled(true);
	}
}

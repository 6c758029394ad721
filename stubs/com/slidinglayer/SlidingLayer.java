// Stand-in for the SlidingLayer widget (not served by any registry): a FrameLayout whose content
// shows when it is opened and hides when it is closed. It does not animate.
package com.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {
	private boolean opened;

	public SlidingLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		showContent();
	}

	public boolean isOpened() {
		return opened;
	}

	/**
	 * Shows the children at once and ignores smoothAnim; the library's layer slides into view.
	 */
	public void openLayer(boolean smoothAnim) {
		opened = true;
		showContent();
	}

	public void closeLayer(boolean smoothAnim) {
		opened = false;
		showContent();
	}

	private void showContent() {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setVisibility(opened ? View.VISIBLE : View.GONE);
	}
}

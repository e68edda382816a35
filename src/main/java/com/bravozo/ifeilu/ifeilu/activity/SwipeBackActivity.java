/*
 * Base activity that sees every touch before the view hierarchy does. It records where a press
 * began and whether it started within 30 dp of the left edge, and on release it either closes the
 * screen or passes the event on unchanged.
 */
package com.bravozo.ifeilu.ifeilu.activity;

import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.bravozo.ifeilu.ifeilu.R;

/**
 * 右滑返回：从屏幕左边缘向右滑过屏幕宽度的三分之一时关闭界面。
 * 只有从左边缘开始的滑动才算，其余触摸照常交给界面（如 ViewPager 的翻页）。
 */
public class SwipeBackActivity extends FragmentActivity {

	private float downX, downY;
	private boolean fromEdge;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int width = getWindow().getDecorView().getWidth();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			fromEdge = downX < 30 * getResources().getDisplayMetrics().density;
			break;
		case MotionEvent.ACTION_UP:
			// Example: on a 1080 px wide window the release must be more than 360 px right of the
			// press point, and the move must be more horizontal than vertical. width / 3 is
			// integer division.
			if (fromEdge && ev.getX() - downX > width / 3
					&& Math.abs(ev.getY() - downY) < ev.getX() - downX) {
				fromEdge = false;
				// 先让子控件收到取消，避免停留在按下状态
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(ev);
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				return true;
			}
			// Cleared on every release, so the next gesture must start at the edge again.
			fromEdge = false;
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}

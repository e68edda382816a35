/*
 * A RelativeLayout in its own window that follows the finger: on each move and on release it
 * repositions that window through wm using wmParams, offset by where the touch began inside the
 * view.
 */
package com.bravozo.ifeilu.ifeilu.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class LocalVedioView extends RelativeLayout {

	private Context context;
	private float mTouchStartY;
	private float mTouchStartX;
	/**
	 * updateViewPosition calls updateViewLayout, which needs this view already added to wm.
	 */
	public WindowManager wm;
	public WindowManager.LayoutParams wmParams;
	private float x;
	private float y;
	public LocalVedioView(Context context) {
		super(context);
		this.context = context;
		wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wmParams = new WindowManager.LayoutParams();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // 获取相对屏幕的坐标，x 从屏幕右边缘算起
        x = wm.getDefaultDisplay().getWidth() - event.getRawX();
        y = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	// Offset of the finger within the view, kept so the point under the finger stays
            	// fixed while dragging.
            	mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                updateViewPosition();
                break;
 
            case MotionEvent.ACTION_UP:
                updateViewPosition();
                // Offsets return to 0 so a stale offset is not carried into the next drag.
                mTouchStartY = mTouchStartX = 0;
                break;
 
        }
        // Returning true claims every event, so the move and up events keep arriving.
        return true;
	}

	private void updateViewPosition() {
        // 更新浮动窗口位置参数
        wmParams.x = (int) (x - mTouchStartX);
        wmParams.y = (int) (y - mTouchStartY);
        wm.updateViewLayout(this, wmParams);
        
    }

}

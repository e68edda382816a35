/*
 * A CheckBox redrawn as a pill-shaped switch with a white knob. setCheck refreshes the display
 * without firing the listener. It can do that because setOnCheckedChangeListener keeps a copy of
 * the listener to detach and put back.
 */
package com.bravozo.ifeilu.ifeilu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.bravozo.ifeilu.ifeilu.util.DensityUtil;

/**
 * 开关按钮。与所有调用处的约定一致：选中（checked）表示"关"，显示为灰色、滑块在左；
 * 未选中表示"开"，显示为绿色、滑块在右。点击切换并通知监听器；setCheck 只改状态，不通知。
 */
public class CheckSwitchButton extends CheckBox {

	/**
	 * Used when not checked.
	 */
	private static final int ON_COLOR = 0xFF4CD964;
	/**
	 * Used when checked.
	 */
	private static final int OFF_COLOR = 0xFFCCCCCC;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	/**
	 * A copy kept so that setCheck can restore it after detaching it.
	 */
	private OnCheckedChangeListener listener;

	public CheckSwitchButton(Context context) {
		this(context, null);
	}

	public CheckSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Removes the default background so that only the shapes in onDraw are visible.
		setBackgroundDrawable(null);
	}

	/** 设置状态而不触发监听器，用于按已保存的设置刷新显示 */
	public void setCheck(boolean checked) {
		// The listener is detached for the change and then restored, so saved settings can be
		// shown without a callback.
		super.setOnCheckedChangeListener(null);
		setChecked(checked);
		super.setOnCheckedChangeListener(listener);
	}

	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
		super.setOnCheckedChangeListener(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The default size is 52×30 dp. resolveSize follows the parent's exact or at-most limits
		// instead of this size.
		setMeasuredDimension(
				resolveSize(DensityUtil.dip2px(getContext(), 52), widthMeasureSpec),
				resolveSize(DensityUtil.dip2px(getContext(), 30), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight(), w = getWidth();
		// A corner radius of half the height makes fully rounded ends. With h = 60 px, r = 30.
		float r = h / 2;
		paint.setColor(isChecked() ? OFF_COLOR : ON_COLOR);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(0xFFFFFFFF);
		// The knob centre sits one radius in from the left edge when checked and from the right
		// edge otherwise.
		float cx = isChecked() ? r : w - r;
		// The knob is 2 dp smaller than the track's radius; at density 2 and r = 30 it is 26 px.
		canvas.drawCircle(cx, r, r - DensityUtil.dip2px(getContext(), 2), paint);
	}
}

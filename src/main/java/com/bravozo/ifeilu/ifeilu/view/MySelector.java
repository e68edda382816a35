/*
 * Builds background drawables in code: a pressed-state selector and a layered border made of
 * rounded rectangles. setBorderBg applies either one without losing the view's padding. Every
 * radius array is read only at index 0.
 */
package com.bravozo.ifeilu.ifeilu.view;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

/**
 * 代码生成的背景：圆角按下/获得焦点选择器，以及带边线的背景。圆角取数组的第一个值。
 */
public class MySelector {

	/** 正常为 normalColor，按下或获得焦点时为 pressedColor 的圆角背景 */
	public static StateListDrawable getRoundCornerSelector(int normalColor,
			int pressedColor, float[] radius) {
		StateListDrawable selector = new StateListDrawable();
		// One drawable serves both the pressed and the focused state.
		Drawable pressed = roundRect(pressedColor, radius);
		selector.addState(new int[] { android.R.attr.state_pressed }, pressed);
		selector.addState(new int[] { android.R.attr.state_focused }, pressed);
		// The empty state set matches every state. It is added last because a StateListDrawable
		// uses the first match.
		selector.addState(new int[] {}, roundRect(normalColor, radius));
		return selector;
	}

	/**
	 * 在 bg 下垫一层 borderColor，bg 四边按 borderWidths（左、上、右、下）缩进，露出的部分就是边线。
	 */
	public static LayerDrawable getBorderBg(Drawable bg, int borderColor,
			int[] borderWidths, float[] radius) {
		// The border colour is the bottom layer and bg is drawn over it.
		LayerDrawable layer = new LayerDrawable(new Drawable[] {
				roundRect(borderColor, radius), bg });
		// Insets of {0, 0, 0, 1} leave a 1 px line showing only along the bottom.
		layer.setLayerInset(1, borderWidths[0], borderWidths[1],
				borderWidths[2], borderWidths[3]);
		return layer;
	}

	/** 设置背景，保留控件原有的内边距 */
	@SuppressWarnings("deprecation")
	public static void setBorderBg(View view, Drawable bg) {
		// Setting a background can replace padding with the drawable's own padding, so the old
		// values are saved and then restored.
		int left = view.getPaddingLeft(), top = view.getPaddingTop();
		int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
		view.setBackgroundDrawable(bg);
		view.setPadding(left, top, right, bottom);
	}

	private static GradientDrawable roundRect(int color, float[] radius) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		// An empty array leaves square corners. new float[] { 0 } gives the same result.
		if (radius.length > 0) {
			shape.setCornerRadius(radius[0]);
		}
		return shape;
	}
}

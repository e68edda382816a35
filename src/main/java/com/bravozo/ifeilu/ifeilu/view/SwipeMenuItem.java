package com.bravozo.ifeilu.ifeilu.view;

import android.content.Context;
import android.graphics.Color;

/**
 * 侧滑菜单的一个按钮：背景（颜色或图片资源）、宽度（px）、文字、字号（sp）和文字颜色。
 */
public class SwipeMenuItem {

	int background;
	int width;
	String title;
	int titleSize = 14;
	int titleColor = Color.WHITE;

	public SwipeMenuItem(Context context) {
	}

	public void setBackground(int resId) {
		background = resId;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}
}

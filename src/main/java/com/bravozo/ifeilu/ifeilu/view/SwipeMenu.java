package com.bravozo.ifeilu.ifeilu.view;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行的侧滑菜单：行类型（适配器的 getItemViewType）和按加入顺序排列的按钮。
 */
public class SwipeMenu {

	private final int viewType;
	final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	SwipeMenu(int viewType) {
		this.viewType = viewType;
	}

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}

	public int getViewType() {
		return viewType;
	}
}

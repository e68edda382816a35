package com.bravozo.ifeilu.ifeilu.view;

/**
 * 为一种行类型（SwipeMenu.getViewType()）建侧滑菜单的按钮。
 */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}

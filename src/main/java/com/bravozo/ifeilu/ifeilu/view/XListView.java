package com.bravozo.ifeilu.ifeilu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;

/**
 * 下拉刷新、上拉（或点底部）加载更多的 ListView。头部和底部不可选，点击不会当作列表项。
 * 刷新或加载完成后由调用者调 stopRefresh / stopLoadMore。
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** 手指移动距离与头部/底部拉出距离之比 */
	private static final float PULL_RATIO = 1.8f;

	private IXListViewListener listener;
	private View header, headerArrow, headerProgress;
	private TextView headerHint;
	private View footer, footerContent, footerProgress;
	private TextView footerHint;
	private int headerContentHeight, footerReadyHeight, footerPull;
	private boolean pullRefreshEnable = true, pullLoadEnable;
	private boolean refreshing, loading, footerAdded;
	private String refreshTime;
	private float lastY = -1;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// 头部放在一个外层里，靠改变它的高度（从 0 开始）露出刷新提示
		header = inflater.inflate(R.layout.xlistview_header, null);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerArrow = header.findViewById(R.id.xlistview_header_arrow);
		headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
		headerContentHeight = header.findViewById(R.id.xlistview_header_content)
				.getLayoutParams().height;
		LinearLayout headerWrap = new LinearLayout(context);
		headerWrap.addView(header, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(headerWrap, null, false);

		footer = inflater.inflate(R.layout.xlistview_footer, null);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		footerReadyHeight = DensityUtil.dip2px(context, 50);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		setPullLoadEnable(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 加载更多的底部放在调用者自己的 footer 之后
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footer, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		header.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		if (!enable) {
			setFooterPull(0);
		}
	}

	/** 刷新结束，收起头部 */
	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
			setHeaderHeight(0);
		}
	}

	/** 加载结束，底部恢复为"查看更多" */
	public void stopLoadMore() {
		if (loading) {
			loading = false;
			updateFooter();
		}
	}

	/** 头部显示的上次刷新时间 */
	public void setRefreshTime(String time) {
		refreshTime = time;
		setHeaderHeight(header.getLayoutParams().height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY < 0) {
				lastY = ev.getRawY();
			}
			float deltaY = (ev.getRawY() - lastY) / PULL_RATIO;
			lastY = ev.getRawY();
			int headerHeight = header.getLayoutParams().height;
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
					&& (headerHeight > 0 || deltaY > 0)) {
				setHeaderHeight((int) (headerHeight + deltaY));
				setSelection(0);
			} else if (pullLoadEnable && !loading
					&& getLastVisiblePosition() == getCount() - 1
					&& (footerPull > 0 || deltaY < 0)) {
				setFooterPull((int) (footerPull - deltaY));
			}
			break;
		default:
			lastY = -1;
			if (!refreshing && header.getLayoutParams().height > 0) {
				if (pullRefreshEnable
						&& header.getLayoutParams().height > headerContentHeight) {
					refreshing = true;
					if (listener != null) {
						listener.onRefresh();
					}
				}
				// onRefresh 可能已经同步调用了 stopRefresh
				setHeaderHeight(refreshing ? headerContentHeight : 0);
			}
			if (footerPull > 0) {
				if (footerPull > footerReadyHeight) {
					startLoadMore();
				}
				setFooterPull(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = header.getLayoutParams();
		lp.height = Math.max(0, height);
		header.setLayoutParams(lp);
		boolean ready = lp.height > headerContentHeight;
		headerArrow.setVisibility(refreshing ? View.INVISIBLE : View.VISIBLE);
		headerArrow.setRotation(ready ? 180 : 0);
		headerProgress.setVisibility(refreshing ? View.VISIBLE : View.INVISIBLE);
		String hint = refreshing ? "正在加载..." : ready ? "松开刷新数据" : "下拉刷新";
		headerHint.setText(refreshing || refreshTime == null ? hint : hint
				+ "\n上次更新时间：" + refreshTime);
	}

	private void setFooterPull(int pull) {
		footerPull = Math.max(0, pull);
		footer.setPadding(0, 0, 0, footerPull);
		updateFooter();
	}

	private void updateFooter() {
		footerProgress.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		footerHint.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		footerHint.setText(footerPull > footerReadyHeight ? "松开载入更多" : "查看更多");
	}

	private void startLoadMore() {
		if (pullLoadEnable && !loading) {
			loading = true;
			updateFooter();
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}
}

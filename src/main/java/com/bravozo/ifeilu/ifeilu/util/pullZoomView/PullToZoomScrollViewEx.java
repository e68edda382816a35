/*
 * A vertical LinearLayout that wraps one inner ScrollView, which holds a header frame followed by
 * the content. Touches on the ScrollView pass through pullToZoom first. When the content is at the
 * top and the finger keeps moving down, pullToZoom grows the header's layout height; on release it
 * animates the header back to its resting height. Scroll positions from the ScrollView drive the
 * half-speed header shift and are passed on to the listener. The views come from XML attributes
 * through handleStyledAttributes.
 */
package com.bravozo.ifeilu.ifeilu.util.pullZoomView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bravozo.ifeilu.ifeilu.R;

/**
 * 头部可下拉放大的 ScrollView。XML 属性 zoomView（放大的背景图）、headerView（叠在其上的头部）、
 * contentView（头部下面的内容）、isHeaderParallax（滚动时头部以一半速度移动）。
 * 内容都在内部的 ScrollView 里，getRootView() 返回它，供调用者 findViewById。
 */
public class PullToZoomScrollViewEx extends LinearLayout implements
		IPullToZoom<ScrollView> {

	/**
	 * Set through setOnScrollViewListener; called on every scroll change of the inner ScrollView.
	 */
	public interface OnScrollViewListener {
		/** y 为内部 ScrollView 的滚动位置（px） */
		void onScrollChanged(int y);
	}

	/** 手指移动距离与头部增高之比 */
	private static final float FRICTION = 2.0f;

	/**
	 * All children live inside this ScrollView, not in the outer layout.
	 */
	private final ScrollView scrollView;
	private final LinearLayout contentContainer;
	private final FrameLayout headerContainer;
	/**
	 * These stay null when the matching XML attribute is absent.
	 */
	private View headerView, zoomView;
	/**
	 * zooming is true only while a pull is resizing the header.
	 */
	private boolean parallax = true, zooming;
	/**
	 * Resting header height in px. It stays 0 until setHeaderLayoutParams gives it a value or a
	 * pull measures the header.
	 */
	private int headerHeight;
	/**
	 * lastY is −1 while no earlier touch point is known. startY is the finger position the pull is
	 * measured from.
	 */
	private float lastY = -1, startY;
	private OnScrollViewListener onScrollViewListener;

	public PullToZoomScrollViewEx(Context context) {
		this(context, null);
	}

	public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		scrollView = new ScrollView(context) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				// Every scroll, however it is caused, goes through onInnerScroll.
				onInnerScroll(t);
			}

			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				// When pullToZoom takes a move, the ScrollView doesn't scroll for that event.
				return pullToZoom(ev) || super.onTouchEvent(ev);
			}
		};
		contentContainer = new LinearLayout(context);
		contentContainer.setOrientation(VERTICAL);
		headerContainer = new FrameLayout(context);
		contentContainer.addView(headerContainer, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		scrollView.addView(contentContainer);
		addView(scrollView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// With null attrs the array gives only defaults: no views are inflated and parallax is
		// true.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToZoomView);
		handleStyledAttributes(a);
		a.recycle();
	}

	@Override
	public void handleStyledAttributes(TypedArray a) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// The zoom view is added first. FrameLayout draws later children on top, so the header
		// view appears above it.
		int zoomId = a.getResourceId(R.styleable.PullToZoomView_zoomView, 0);
		if (zoomId != 0) {
			// Inflating against the parent gives correct layout params without attaching the view
			// twice.
			zoomView = inflater.inflate(zoomId, headerContainer, false);
			headerContainer.addView(zoomView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		int headerId = a.getResourceId(R.styleable.PullToZoomView_headerView, 0);
		if (headerId != 0) {
			headerView = inflater.inflate(headerId, headerContainer, false);
			headerContainer.addView(headerView);
		}
		int contentId = a.getResourceId(R.styleable.PullToZoomView_contentView, 0);
		if (contentId != 0) {
			// The content goes after the header frame, so it sits below it in the vertical
			// container.
			contentContainer.addView(inflater.inflate(contentId,
					contentContainer, false));
		}
		parallax = a.getBoolean(R.styleable.PullToZoomView_isHeaderParallax, true);
	}

	/** 头部（放大区）的宽高，高度即不下拉时的高度 */
	public void setHeaderLayoutParams(LinearLayout.LayoutParams layoutParams) {
		headerContainer.setLayoutParams(layoutParams);
		// MATCH_PARENT or WRAP_CONTENT store a negative value here. In that case pullToZoom
		// measures the real height at the first pull.
		headerHeight = layoutParams.height;
	}

	public void setParallax(boolean parallax) {
		this.parallax = parallax;
	}

	public void setOnScrollViewListener(OnScrollViewListener listener) {
		this.onScrollViewListener = listener;
	}

	private void onInnerScroll(int y) {
		if (parallax) {
			// 头部还看得见时，让它以一半的速度随内容上移
			headerContainer.scrollTo(0, y < headerContainer.getHeight() ? -y / 2 : 0);
		}
		if (onScrollViewListener != null) {
			onScrollViewListener.onScrollChanged(y);
		}
	}

	/** 在顶部继续下拉时加高头部；松手后缩回。处理了手势时返回 true */
	private boolean pullToZoom(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Raw screen Y is used, so the distance doesn't shift while the growing header moves
			// the touched view.
			float y = ev.getRawY();
			// A pull starts only when the content is at the top, a previous point exists and the
			// finger moved down. Measuring from that previous point means the pull starts at zero.
			if (!zooming && lastY >= 0 && y > lastY && scrollView.getScrollY() == 0) {
				zooming = true;
				startY = lastY;
				// A non-positive height means no fixed height was set, so the current measured
				// height becomes the resting height.
				if (headerHeight <= 0) {
					headerHeight = headerContainer.getHeight();
				}
			}
			lastY = y;
			if (zooming) {
				// Halved by FRICTION: a 60 px drag adds 30 px to the header.
				int pull = (int) ((y - startY) / FRICTION);
				setHeaderHeight(headerHeight + Math.max(0, pull));
				// If the finger returns above startY, the header is set back to resting height and
				// zooming ends; a later downward move can start a new pull.
				zooming = pull > 0;
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Reset so the next gesture doesn't compare against this one's last point.
			lastY = -1;
			if (zooming) {
				zooming = false;
				// Animates from the current height back to the resting one over 200 ms.
				ValueAnimator back = ValueAnimator.ofInt(
						headerContainer.getHeight(), headerHeight);
				back.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						setHeaderHeight((Integer) animation.getAnimatedValue());
					}
				});
				back.setDuration(200).start();
			}
			break;
		default:
			// ACTION_DOWN lands here and records the first point that later moves compare against.
			lastY = ev.getRawY();
			break;
		}
		// A false result lets the ScrollView handle the event normally.
		return false;
	}

	private void setHeaderHeight(int height) {
		// The header frame always has params from the constructor, so lp is not null.
		ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
		lp.height = height;
		headerContainer.setLayoutParams(lp);
	}

	@Override
	public View getHeaderView() {
		return headerView;
	}

	/** 内部的 ScrollView（头部和内容都在其中） */
	@Override
	public ScrollView getRootView() {
		return scrollView;
	}

	@Override
	public View getZoomView() {
		return zoomView;
	}

	/**
	 * Always false; the header is never hidden.
	 */
	@Override
	public boolean isHideHeader() {
		return false;
	}

	@Override
	public boolean isParallax() {
		return parallax;
	}

	@Override
	public boolean isPullToZoomEnabled() {
		// Always true; zoom cannot be turned off.
		return true;
	}

	@Override
	public boolean isZooming() {
		return zooming;
	}
}

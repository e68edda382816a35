/*
 * Draws 27 index labels spread evenly down its height and turns touch positions into label
 * indexes. The touched label is highlighted, and the listener is told each time it changes. On
 * release the highlight and the tinted background are cleared.
 */
package com.bravozo.ifeilu.ifeilu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 通讯录右侧的 "#A-Z" 字母条：按住或滑过某个字母时，把该字母和它的序号（0 为 "#"，1 为 "A"）告诉监听器。
 */
public class MyLetterListView extends View {

	/**
	 * Index 0 is "#" and index n is the nth letter, so the indexes match the listener's.
	 */
	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E",
			"F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
			"S", "T", "U", "V", "W", "X", "Y", "Z" };

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s, int index);
	}

	private OnTouchingLetterChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * −1 means no label is highlighted.
	 */
	private int choose = -1;

	public MyLetterListView(Context context) {
		this(context, null);
	}

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				12, getResources().getDisplayMetrics()));
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each label gets an equal slice: a height of 540 px gives 20 px per label.
		float itemHeight = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#49b5fe") : Color
					.parseColor("#666666"));
			// The baseline is placed half a text size below the middle of the slot, which roughly
			// centres the glyph.
			canvas.drawText(LETTERS[i], getWidth() / 2f, itemHeight * i
					+ (itemHeight + paint.getTextSize()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// At a height of 540, y = 110 gives 110 / 540 × 27 = 5.5, so index 5, "E".
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		// Clamped, so dragging past the top or bottom keeps reporting "#" or "Z".
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			setBackgroundColor(0x22000000);
			// The listener fires only when the index changes, not on every move inside one slot.
			if (index != choose) {
				choose = index;
				if (listener != null) {
					listener.onTouchingLetterChanged(LETTERS[index], index);
				}
				invalidate();
			}
			break;
		// Up, cancel and any other action clear the highlight and the tint.
		default:
			setBackgroundColor(Color.TRANSPARENT);
			choose = -1;
			invalidate();
			break;
		}
		// Returning true for every event keeps move events coming after the first touch.
		return true;
	}
}

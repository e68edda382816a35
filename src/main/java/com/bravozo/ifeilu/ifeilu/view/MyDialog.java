/*
 * Puts together a plain, untitled dialog in code. Its Builder stacks an optional title, buttons
 * divided by thin lines, and custom views in one white vertical layout. The Builder creates the
 * dialog on its first show and reuses it after that. The button colours and minimum size are set
 * by static values.
 */
package com.bravozo.ifeilu.ifeilu.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.util.DensityUtil;

/**
 * 按钮列表对话框（多用作底部弹出的操作菜单），由 Builder 在代码里搭建：可选标题，
 * 自上而下的按钮和自定义控件。按钮的监听为 null 时点击只关闭对话框。
 */
public class MyDialog extends Dialog {

	/** 按钮最小宽、高（dp），对之后建的所有对话框都生效 */
	public static int buttonMinWidth = 300;
	/**
	 * Read when each button is added, so a change affects only buttons added later.
	 */
	public static int buttonMinHeight = 50;
	/** 危险操作（删除等）按钮的文字颜色 */
	public static final int TEXT_RED_COLOR = 0xFFE53935;
	/**
	 * Used when addButton gets 0 as its color.
	 */
	private static final int TEXT_COLOR = 0xFF333333;

	public MyDialog(Context context) {
		super(context);
		// This must run before setContentView, which the Builder calls after construction.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static class Builder {

		private Context context;
		private LinearLayout root;
		private TextView title;
		/**
		 * Created on the first show and kept, so every later show reuses the same window.
		 */
		private MyDialog dialog;
		/**
		 * By default the dialog is centred, wraps its width and closes on an outside touch.
		 */
		private int gravity = Gravity.CENTER;
		private boolean fillWidth = false;
		private boolean cancelOnTouchOutside = true;

		public Builder(Context context) {
			this.context = context;
			root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setGravity(Gravity.CENTER_HORIZONTAL);
			root.setBackgroundColor(Color.WHITE);
		}

		public Builder setTitle(int resId) {
			return setTitle(context.getString(resId));
		}

		public Builder setTitle(String text) {
			// The title is created once and inserted at index 0, so it stays on top even when set
			// after buttons. Later calls only change the text.
			if (title == null) {
				title = new TextView(context);
				int pad = DensityUtil.dip2px(context, 12);
				title.setPadding(pad, pad, pad, pad);
				title.setGravity(Gravity.CENTER);
				title.setTextSize(14);
				title.setTextColor(0xFF888888);
				root.addView(title, 0, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			title.setText(text);
			return this;
		}

		public Builder addButton(int resId, int textColor,
				View.OnClickListener listener) {
			return addButton(context.getString(resId), textColor, listener);
		}

		/** textColor 为 0 时用默认颜色 */
		public Builder addButton(String text, int textColor,
				final View.OnClickListener listener) {
			// A 1 px divider goes before each button except the first child. A title or an added
			// module also counts as a child.
			if (root.getChildCount() > 0) {
				View line = new View(context);
				line.setBackgroundColor(0xFFDDDDDD);
				root.addView(line, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
			TextView button = new TextView(context);
			button.setText(text);
			button.setTextSize(16);
			// Fully transparent black (0) can't be chosen, since 0 means the default color.
			button.setTextColor(textColor == 0 ? TEXT_COLOR : textColor);
			button.setGravity(Gravity.CENTER);
			button.setMinWidth(DensityUtil.dip2px(context, buttonMinWidth));
			button.setMinHeight(DensityUtil.dip2px(context, buttonMinHeight));
			// Corner radius 0 gives square corners. The background turns light grey while pressed.
			MySelector.setBorderBg(button, MySelector.getRoundCornerSelector(
					Color.WHITE, 0xFFE0E0E0, new float[] { 0 }));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A given listener replaces the automatic dismiss, so it has to close the
					// dialog itself.
					if (listener != null) {
						listener.onClick(v);
					} else {
						// This calls the Builder's dismiss, which does nothing if the dialog isn't
						// showing.
						dismiss();
					}
				}
			});
			root.addView(button, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return this;
		}

		/** 加入自定义控件，如进度条 */
		public Builder addModule(View view) {
			// A module is added with no divider and with default layout params.
			root.addView(view);
			return this;
		}

		/**
		 * gravity：对话框在屏幕上的位置；fillWidth：是否占满屏幕宽度；
		 * cancelOnTouchOutside：点对话框外是否关闭。
		 */
		public Builder setDialogGravity(int gravity, boolean fillWidth,
				boolean cancelOnTouchOutside) {
			this.gravity = gravity;
			this.fillWidth = fillWidth;
			this.cancelOnTouchOutside = cancelOnTouchOutside;
			return this;
		}

		public MyDialog show() {
			// Gravity, width and outside-touch settings apply only on the first show; later
			// changes are not applied. Views added later still appear, because root is shared.
			if (dialog == null) {
				dialog = new MyDialog(context);
				dialog.setContentView(root);
				dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
				Window window = dialog.getWindow();
				// The transparent window background leaves only the white root visible.
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				window.setGravity(gravity);
				if (fillWidth) {
					window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
				}
			}
			dialog.show();
			return dialog;
		}

		public void dismiss() {
			// Does nothing when the dialog was never shown or is already hidden.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
}

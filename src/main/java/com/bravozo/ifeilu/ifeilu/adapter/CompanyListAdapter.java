/*
 * Binds company rows from a cursor to company_item views, copying six columns into text views by
 * position in the two arrays. bindView then adds what plain column mapping cannot: a state label
 * from cState, a new-content marker from cHasNew and a settings-button listener that hands the
 * whole row to the Callback.
 */
package com.bravozo.ifeilu.ifeilu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;

/**
 * 单位列表(t_company)。隐藏的 comp_id、comp_route_key、comp_card_id、comp_name 供点击时读取；
 * 有异常状态的单位显示状态文字；comp_setting 把整行交给 Callback。
 */
public class CompanyListAdapter extends SimpleCursorAdapter {
	/**
	 * Indexed by the numeric cState; index 0 is empty because state 0 is never shown.
	 */
	private static final String[] STATES = { "", "用户已停用", "用户未找到", "企业未找到", "企业已停用", "企业服务已过期" };
	private Callback callback;

	/** 单位行的设置按钮回调，参数为整行 */
	public interface Callback {
		void click(View v);
	}

	public CompanyListAdapter(Context context, Cursor c, Callback callback) {
		super(context, R.layout.company_item, c, new String[] { "cId", "cName", "cKey", "cardId",
				"sum", "cUpdateTime" }, new int[] { R.id.comp_id, R.id.comp_name, R.id.comp_route_key,
				R.id.comp_card_id, R.id.comp_count, R.id.comp_update_time }, 0);
		this.callback = callback;
	}

	@Override
	public void bindView(final View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		// cState "0" is normal; "1".."5" are the error states, shown as text. A hidden label
		// means the company may be updated.
		String cState = cursor.getString(cursor.getColumnIndex("cState"));
		TextView state = (TextView) view.findViewById(R.id.comp_state_bottom);
		int index = -1;
		try {
			// A null or non-numeric cState throws here and leaves index at -1, which hides the
			// label. Example: "4" shows STATES[4], while "9" is out of range and also hides it.
			index = Integer.parseInt(cState);
		} catch (NumberFormatException e) {
			// 没有状态，按正常处理
		}
		if (index > 0 && index < STATES.length) {
			state.setText(STATES[index]);
			state.setVisibility(View.VISIBLE);
		} else {
			state.setText("");
			state.setVisibility(View.GONE);
		}
		boolean hasNew = "1".equals(cursor.getString(cursor.getColumnIndex("cHasNew")));
		view.findViewById(R.id.comp_hasNew_iv).setVisibility(hasNew ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.comp_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the row view, not the button, so the callback can read the hidden id,
				// key, card and name fields.
				callback.click(view);
			}
		});
	}
}

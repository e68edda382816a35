/*
 * List adapter for one device contact's detail rows, as returned by ContactDao.getContactById. The
 * constructor keeps only rows that carry a data_type. getView labels each row by that type, wires
 * call and SMS actions for phone rows and a mail action for email rows, all through PhoneUtil.
 */
package com.bravozo.ifeilu.ifeilu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 本地联系人详情的数据行(ContactDao.getContactById)：号码可拨打、发短信，邮箱可发邮件。
 * 没有 data_type 的行(姓名、头像等)不显示。
 */
public class ContactDetailAdadper extends BaseAdapter {
	/**
	 * Indexed by the phone row's data2, whose values 1 to 5 are the ContactsContract home, mobile,
	 * work, work-fax and home-fax types; any other value falls back to index 0.
	 */
	private static final String[] PHONE_LABELS = { "其他", "住宅", "手机", "单位", "单位传真", "住宅传真" };
	private Context context;
	private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

	public ContactDetailAdadper(Context context, ArrayList<HashMap<String, String>> contact) {
		this.context = context;
		for (HashMap<String, String> item : contact) {
			if (item.get("data_type") != null) {
				items.add(item);
			}
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.contact_detail_item, parent, false);
		}
		TextView lable_tv = (TextView) convertView.findViewById(R.id.lable_tv);
		TextView content_tv = (TextView) convertView.findViewById(R.id.content_tv);
		View op_img = convertView.findViewById(R.id.op_img);
		View msg_tv = convertView.findViewById(R.id.msg_tv);
		View email_tv = convertView.findViewById(R.id.email_tv);
		HashMap<String, String> item = items.get(position);
		String type = item.get("data_type");
		final String data1 = item.get("data1") == null ? "" : item.get("data1");
		content_tv.setText(data1);
		// Views are recycled, so every action view is hidden first and only the ones that fit this
		// row are shown again.
		op_img.setVisibility(View.GONE);
		msg_tv.setVisibility(View.GONE);
		email_tv.setVisibility(View.GONE);
		if ("type_phone".equals(type)) {
			int phoneType = 0;
			try {
				phoneType = Integer.parseInt(item.get("data2"));
			} catch (NumberFormatException e) {
				// 无类型按“其他”显示
			}
			// Example: data2 "2" shows the mobile label, while "7" (TYPE_OTHER), a custom type 0,
			// or a null that fails parsing shows the index 0 label.
			lable_tv.setText(PHONE_LABELS[phoneType > 0 && phoneType < PHONE_LABELS.length ? phoneType : 0]);
			// Spaces are removed from the number before it is dialled or texted, while the
			// displayed text keeps them.
			final String number = data1.replaceAll(" ", "");
			op_img.setVisibility(View.VISIBLE);
			op_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PhoneUtil.dialPhone(context, number);
				}
			});
			msg_tv.setVisibility(View.VISIBLE);
			msg_tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PhoneUtil.sendMessage(context, number);
				}
			});
		} else if ("type_email".equals(type)) {
			lable_tv.setText("邮箱");
			email_tv.setVisibility(View.VISIBLE);
			email_tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PhoneUtil.sendEmail(context, data1, "", "");
				}
			});
		} else if ("type_im".equals(type)) {
			lable_tv.setText("即时通讯");
		} else if ("type_org".equals(type)) {
			lable_tv.setText("单位");
		} else {
			// Rows typed "type_note", and any other typed row, get the note label.
			lable_tv.setText("备注");
		}
		return convertView;
	}
}

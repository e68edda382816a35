/*
 * Backs a contact picker that leaves text binding to SimpleAdapter: title fills the header
 * TextView, display_name the name and data1 the phone. getView then picks the row type from that
 * bound text. Non-empty header text makes a header-only row, a row with a group key hides its
 * contact block, and any other row shows the contact, with spaces stripped from the phone and a
 * check mark from isChecked. The list passed in is shared with the superclass, so
 * notifyDataSetChanged refills that same list instead of replacing it.
 */
package com.bravozo.ifeilu.ifeilu.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;

import java.util.HashMap;
import java.util.List;

public class ChooseContactAdapter extends SimpleAdapter{
	public static final String ISCHECKED = "isChecked";
	private List<HashMap<String, String>> chooseContactData;

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

	public ChooseContactAdapter(Context context, List<HashMap<String, String>> configurations) {
		super(context, configurations, R.layout.choose_card_item,
				new String[] { "title", "display_name", "data1" },
				new int[] { R.id.cc_group_tv, R.id.ccName_tv, R.id.ccPhone_tv });
		this.chooseContactData = configurations;
	}
	
	/**
	 * Copies data into the list the superclass holds. The identity check matters because clearing
	 * that same list before addAll would leave it empty.
	 */
	public void notifyDataSetChanged(List<HashMap<String, String>> data) {
		if (data != chooseContactData) {
			chooseContactData.clear();
			chooseContactData.addAll(data);
		}
		super.notifyDataSetChanged();
	}
	

	private class ViewHolder{
		RelativeLayout ccInfo = null;
		TextView ccPhone_tv = null;
        TextView groupView = null;
		ImageView ccCheck_iv = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, String> data = chooseContactData.get(position);

		ViewHolder holder = null;
		// super.getView inflates or reuses the row and has already bound the three text fields
		// before the checks below read them.
		View view = super.getView(position, convertView, parent);
			
		
		if (convertView == null) {
			holder = new ViewHolder();
			holder.ccInfo = (RelativeLayout) view.findViewById(R.id.cc_info);
            holder.groupView = (TextView) view.findViewById(R.id.cc_group_tv);
			holder.ccCheck_iv = (ImageView) view.findViewById(R.id.ccCheck_iv);
			holder.ccPhone_tv = (TextView) view.findViewById(R.id.ccPhone_tv);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
				

        holder.groupView.setOnClickListener(null);
        // A missing title binds as empty text, so only rows that carry a title become headers.
        if (!"".equals(holder.groupView.getText())) {
            holder.groupView.setVisibility(View.VISIBLE);
            holder.ccInfo.setVisibility(View.GONE);
        }
		else {
            holder.groupView.setVisibility(View.GONE);
            if (chooseContactData.get(position).containsKey("group")) {
                holder.ccInfo.setVisibility(View.GONE);
            }
            else {
                holder.ccPhone_tv.setText(holder.ccPhone_tv.getText().toString().replaceAll(" ",""));
                holder.ccInfo.setVisibility(View.VISIBLE);
            }
            String isChecked = data.get(ISCHECKED);
            if ("1".equals(isChecked)) {
                holder.ccCheck_iv.setImageResource(R.drawable.check_on);
            } else {
                holder.ccCheck_iv.setImageResource(R.drawable.check_off);
            }
            // 点击效果
            view.setBackgroundResource(R.drawable.list_selected_bg);
		}

		return view;
	}
	
}

/*
 * Binds a list of company maps to add_company_item rows, where SimpleAdapter fills the name text
 * from "cName" and getView then styles the row. For each row it asks the local database for a
 * company name using the row's "cId" and "cKey" and the current user from preferences. A non-empty
 * answer greys the name and shows the check icon, and an empty answer restores the normal colour
 * and hides it. Both singletons are fetched once in the constructor and queried on every getView
 * call.
 */
package com.bravozo.ifeilu.ifeilu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

import java.util.HashMap;
import java.util.List;

public class AddCompanyAdapter extends SimpleAdapter {

	private List<HashMap<String, String>> addCompanyData;
	private Context context;
	private IfeiluPreference mPreference;
	private DataBaseDataManager dataBaseDataManager;

	public AddCompanyAdapter(Context context,
			List<HashMap<String, String>> data) {
		super(context, data, R.layout.add_company_item,
				new String[] { "cName" },
				new int[] { R.id.addcomName_tv });
		this.context = context;
		addCompanyData = data;
		
		dataBaseDataManager = DataBaseDataManager.getInstance(context);
		mPreference = IfeiluPreference.getInstance(context);

	}

	@Override
	public int getCount() {
		// Counts the same list that was handed to super, so the row count and the rows
		// SimpleAdapter binds come from one source.
		return addCompanyData.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super inflates the row or reuses convertView and has already set the "cName" text, so
		// only the holder lookup and styling remain.
		View view = super.getView(position, convertView, parent);
		ViewHolder viewHolder = null;
		HashMap<String, String> comp = addCompanyData.get(position);
		// A null convertView means super just inflated a fresh view, which needs a holder; a
		// recycled view still carries the holder set when it was first built.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			viewHolder.addcomName_tv = (TextView) view
					.findViewById(R.id.addcomName_tv);
			viewHolder.addcomCheck_iv = (ImageView) view
					.findViewById(R.id.addcomCheck_iv);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		String addCompanyId = comp.get("cId");
		String addCompanyKey = comp.get("cKey");
		// Companies the current user already has are greyed out and checked
		if(!"".equals(dataBaseDataManager.getCompanyNameByID(addCompanyId, mPreference.getCurrentUser(), addCompanyKey))){
			
			// Both branches set colour and visibility because a recycled row keeps whatever the
			// previous company left on it.
			viewHolder.addcomName_tv.setTextColor(context.getResources().getColor(R.color.gray_1));
			viewHolder.addcomCheck_iv.setVisibility(View.VISIBLE);
		}
		else{
			viewHolder.addcomName_tv.setTextColor(context.getResources().getColor(R.color.text_color));
			viewHolder.addcomCheck_iv.setVisibility(View.GONE);
		}

		return view;
	}

	private class ViewHolder {
		TextView addcomName_tv = null;
		ImageView addcomCheck_iv = null;
	}

}

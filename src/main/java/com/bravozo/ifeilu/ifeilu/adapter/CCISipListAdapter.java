/*
 * Lists CCI SIP account maps in list_cci_item rows, where SimpleAdapter binds "uCCI" and getView
 * adds the rest. The row whose "uCCI" equals the current user's stored CCI SIP in preferences gets
 * a check icon. Each row is labelled with a company name, looked up in the local database by
 * "uCID" and a two-character code cut from the uCCI. An empty lookup falls back to the "视频账号"
 * label.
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

public class CCISipListAdapter extends SimpleAdapter {

	private List<HashMap<String, String>> cciData;
	private IfeiluPreference mPreference;
	private DataBaseDataManager dataBaseDataManager;

	public CCISipListAdapter(Context context,
			List<HashMap<String, String>> data) {
		super(context, data, R.layout.list_cci_item,
				new String[] { "uCCI" },
				new int[] { R.id.ccisip });
		cciData = data;
		mPreference = IfeiluPreference.getInstance(context);
		dataBaseDataManager = DataBaseDataManager.getInstance(context);
	}

	@Override
	public int getCount() {
		// Counts the same list handed to super, so the count matches the rows being bound.
		return cciData.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ViewHolder viewHoder = null;
		HashMap<String, String> comp = cciData.get(position);
		if (convertView == null) {
			viewHoder = new ViewHolder();
			viewHoder.isCheck_iv = (ImageView) view.findViewById(R.id.isCheck_iv);
			viewHoder.ccisip_company = (TextView) view.findViewById(R.id.ccisip_company);
			view.setTag(viewHoder);
		} else {
			viewHoder = (ViewHolder) convertView.getTag();
		}
		// The preference value is compared to the row's uCCI, and both branches set visibility so
		// that a recycled row never keeps a stale check mark.
		if (mPreference.getCCISip(mPreference.getCurrentUser()).equals(comp.get("uCCI"))) {
			viewHoder.isCheck_iv.setVisibility(View.VISIBLE);
		}
		else{
			viewHoder.isCheck_iv.setVisibility(View.GONE);
		}
		
		String companyCid = comp.get("uCID");
		String companyCCI = comp.get("uCCI");
		// The first two characters after the first dot identify the company
		String companyCCI2;
		// For example, "x.ab12" splits into ["x","ab12"] and gives "ab". "x." gives "" because
		// split drops trailing empty parts. "x.a" also gives "", since fewer than two
		// characters follow the dot.
		if((companyCCI.split("\\.")).length >=2 && companyCCI.split("\\.")[1].length() >= 2){
			companyCCI2 = companyCCI.split("\\.")[1].substring(0,2);
		}
		else{
			companyCCI2 = "";
		}
		
		// When no code could be cut from the uCCI, the lookup is made with an empty code.
		String companyName = dataBaseDataManager.getCompanyNameByCid(companyCid, companyCCI2);
		if(!"".equals(companyName)){
			viewHoder.ccisip_company.setText(companyName);
		}
		else{
			viewHoder.ccisip_company.setText("视频账号");
		}
		

		return view;
	}

	/**
	 * Caches the check icon and company label for a row, stored as the view's tag on first
	 * inflation.
	 */
	private class ViewHolder {
		ImageView isCheck_iv = null;
		TextView ccisip_company = null;
	}

}

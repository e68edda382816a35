/*
 * Shows one level of a contact tree and lets the user open people, drill into sub-departments,
 * search and send group messages. The fragment reads its level (parent id, name, lv, rv, cid,
 * routeKey) from its arguments. It runs loader 0 to fill a list from DataBaseDataManager, either
 * as the children of the parent or as a name search when the search box holds text. Tapping a
 * department row pushes a new instance of this fragment onto the back stack, and tapping a person
 * row opens a detail screen. The shared condition field decides which query the next loader runs.
 */
package com.bravozo.ifeilu.ifeilu.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.ChooseCardActivity;
import com.bravozo.ifeilu.ifeilu.activity.contact.PersonDetailActivity;
import com.bravozo.ifeilu.ifeilu.adapter.CardListAdapter;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
import com.bravozo.ifeilu.ifeilu.view.MySelector;

public class CardListFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>,View.OnClickListener {
	
	private Button cardCancel_btn;
	private ListView card_list_lv;
	private CardListAdapter adapter;
	private View view;
	private String parentID;
	private String parentName;
	private String routeKey;
	private String lv;
	private String rv;
	private String cid;
	
	private TextView card_Title_tv;
	private EditText card_search_et;
	private TextView card_SendSms_btn;
	private ImageView card_Search_clear;
	private String condition;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.fragment_card, container, false);
		cardCancel_btn=(Button)view.findViewById(R.id.card_cancel_btn);
		card_list_lv=(ListView)view.findViewById(R.id.card_list_lv);
		// The list shows the android.R.id.empty view from the layout whenever the adapter has no
		// rows, including before the first load finishes.
		card_list_lv.setEmptyView(view.findViewById(android.R.id.empty));
		card_Title_tv=(TextView)view.findViewById(R.id.card_Title_tv);
		card_search_et=(EditText)view.findViewById(R.id.card_search_et);
		card_SendSms_btn = (TextView)view.findViewById(R.id.card_SendSms_btn);
		card_Search_clear = (ImageView)view.findViewById(R.id.card_Search_clear);
		
		// Starting each new view with no condition means the first load lists the parent's
		// children; search mode begins only after the text watcher sees non-empty text.
		this.condition = null;
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The arguments Bundle is expected to be set, as addFragmentToStack does, because its
		// values are read without a null check.
		Bundle b=getArguments();
		this.parentID=b.getString("parentID");
		this.parentName=b.getString("parentName");
		this.routeKey = b.getString("routeKey");
		this.lv = b.getString("lv");
		this.rv = b.getString("rv");
		this.cid = b.getString("cid");
		// 默认状态颜色
		int selected_color = getResources().getColor(
				R.color.search_default_color);
		// 按下状态颜色
		int focus_color = getResources().getColor(
				R.color.search_focus_color);
		// 边线的颜色
		int border_color = getResources().getColor(
				R.color.search_border_color);
		// 圆角背景着色器
		android.graphics.drawable.StateListDrawable background_layer = MySelector.getRoundCornerSelector(
				selected_color, focus_color,
				new float[] { DensityUtil.dip2px(getActivity(), 4) });
		// 边线背景着色器
		LayerDrawable border_layer = MySelector.getBorderBg(background_layer, border_color,
				new int[] { DensityUtil.dip2px(getActivity(), 4),
						DensityUtil.dip2px(getActivity(), 4),
						DensityUtil.dip2px(getActivity(), 4),
						DensityUtil.dip2px(getActivity(), 4) }, new float[] { 0 });
		// This gives the search box a rounded selector with a 4dp border, whose default and
		// pressed colours come from resources.
		MySelector.setBorderBg(card_search_et, border_layer);
		card_search_et.addTextChangedListener(new MyTextWatcher());
		
		
		//设置单位名称的内容
		card_Title_tv.setText(parentName);
		
		card_Title_tv.setOnClickListener(this);
		cardCancel_btn.setOnClickListener(this);
		card_SendSms_btn.setOnClickListener(this);
		card_Search_clear.setOnClickListener(this);

		//添加返回的长按关闭功能
		cardCancel_btn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				getActivity().finish();
				return true;
			}
		});
		// The adapter starts with no cursor, and onLoadFinished fills it once loader 0 delivers
		// rows.
		adapter=new CardListAdapter(getActivity(),null, false);
		card_list_lv.setAdapter(adapter);
		getLoaderManager().initLoader(0, null,this);
		card_list_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long rowId) {
				// The row type is read from hidden text views in the row layout, so that layout
				// must carry card_isDept, card_id, card_name, card_lv and card_rv. For example,
				// "0" opens a person, while "1" or any other text, empty included, is treated as a
				// department.
				TextView isDeptTextView=(TextView)v.findViewById(R.id.card_isDept);
				String isdept=isDeptTextView.getText().toString();
				 if("0".equals(isdept)){
				//是人员，跳转到详情
					 Intent intent=new Intent(getActivity(),PersonDetailActivity.class);
					 TextView v2=(TextView)v.findViewById(R.id.card_id);
					 String id= v2.getText().toString();
					 intent.putExtra("id", id);
					 intent.putExtra("key", routeKey);
					 startActivity(intent);
					 getActivity().overridePendingTransition(R.anim.push_fragment_left_in, R.anim.push_fragment_left_out);
				 }
				 else{
					 //加载新的fragment
					 TextView id_tv = (TextView)v.findViewById(R.id.card_id);
					 TextView name_tv = (TextView)v.findViewById(R.id.card_name);
					 TextView lv_tv = (TextView)v.findViewById(R.id.card_lv);
					 TextView rv_tv = (TextView)v.findViewById(R.id.card_rv);
					 String id = id_tv.getText().toString();
					 String name = name_tv.getText().toString();
					 String lv = lv_tv.getText().toString();
					 String rv = rv_tv.getText().toString();
					 // The new level takes id, name, lv and rv from the tapped row, but cid comes
					 // from this fragment, so every level in one stack shares the same cid.
					 addFragmentToStack(id, name, lv, rv, cid);
				 }
				
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarting on each resume re-queries the database after returning from a detail or
		// chooser screen, so edits made there show up in the list.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 返回上一级fragment时隐藏键盘
		InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
		// Uses the window token of the activity's decor view to hide the keyboard when going back a
		// level.
		imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
	}

	//增加通讯录的显示的Fragment的堆栈
	public void addFragmentToStack(String parentID,String parentName,String lv,String rv,String cid){
		 // Create new fragment and transaction
						Fragment newFragment = new CardListFragment();

						// routeKey is copied from this fragment rather than passed as a parameter,
						// so it stays the same down the whole stack.
						Bundle args = new Bundle();
						args.putString("parentID", parentID);
						args.putString("parentName",parentName);
						args.putString("routeKey", routeKey);
						args.putString("lv", lv);
						args.putString("rv", rv);
						args.putString("cid", cid);
						newFragment.setArguments(args);

						FragmentTransaction ft = getFragmentManager().beginTransaction();

						// Replace whatever is in the container view with this fragment,
						// and add the transaction to the back stack
						ft.setCustomAnimations(R.anim.push_fragment_left_in,
								R.anim.push_fragment_left_out,
								R.anim.push_fragment_right_in,
								R.anim.push_fragment_right_out);
						// The host activity must contain a container with id companyframe, and
						// this fragment is replaced in it.
						ft.replace(R.id.companyframe, newFragment);
						// Adding the replace to the back stack lets the cancel button and the
						// system back key return to this level.
						ft.addToBackStack(null);

						// Commit the transaction
						ft.commit();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Search mode is chosen only when condition is non-null; the watcher turns empty text into
		// null, so search mode never runs with an empty string.
		Boolean isSearch = false;
		String searchName = null;
		if(condition != null){
			isSearch = true;
			searchName = condition;
		}
		// All of the query inputs are passed in here, so the loader works on a snapshot and a
		// change to condition needs a restart to take effect.
		return new MyListLoader(getActivity(), isSearch, searchName, parentID,lv,rv,cid,routeKey);

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		
		adapter.swapCursor(c,false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
	
	/**
	 * Being a static nested class, the loader keeps no reference to the fragment and reads only
	 * the values given to its constructor.
	 */
	public static class MyListLoader extends AsyncTaskLoader<Cursor> {
		
		private Boolean isSearch;
		private String data;
		private String parentID;
		private String lv;
		private String rv;
		private String cid;
		private String routeKey;
		private String phone;
		private DataBaseDataManager dataBaseDataManager;
		
		public MyListLoader(Context context,Boolean isSearch,
				String data,String parentID, String lv,String rv,String cid,String routeKey) {
			super(context);
			this.isSearch = isSearch;
			this.data = data;
			this.parentID =parentID;
			this.lv = lv;
			this.rv = rv;
			this.cid = cid;
			this.routeKey = routeKey;
			// The current user is read once when the loader is built, and every query is limited
			// to that user.
			this.phone = IfeiluPreference.getInstance(context).getCurrentUser();
			this.dataBaseDataManager = DataBaseDataManager.getInstance(context);
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// A load is forced on every start, so no earlier cursor is reused and each start runs
			// the query again.
			forceLoad();
		}


		 @Override
		 public Cursor loadInBackground() {
			 Cursor c ;
			 // In search mode the name text is looked up within cid, lv and rv; otherwise only the
			 // children of parentID are returned.
			 if(isSearch){
				 c = dataBaseDataManager.getCardByName(data, cid, lv, rv, phone, routeKey);
			 }else{
				 c = dataBaseDataManager.getCardByparentID(parentID,phone,routeKey);
			 }
			return c; 
		 }
	 }

	
	private class MyTextWatcher implements TextWatcher{  //增加文本内容改变的监听事件
		@Override
		public void afterTextChanged(Editable s) {
			//设置新的condition
			String text = s.toString();
			String newFilter = null;
			// Empty text maps to null, so clearing the box and never typing leave the same state.
			if(!TextUtils.isEmpty(text)){
				newFilter = text;
			}
			// Don't do anything if the filter hasn't actually changed.
			if (!(condition == null && newFilter == null)) {
				if (condition == null || !condition.equals(newFilter)) {
					condition = newFilter;
					// Restart the loader to refresh the content with the filtered results
					if(condition == null){
						card_Search_clear.setVisibility(View.GONE);
					}else{
						card_Search_clear.setVisibility(View.VISIBLE);
					}
					getLoaderManager().restartLoader(0, null, CardListFragment.this).forceLoad();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	
	// 按钮的点击函数
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.card_cancel_btn:
			// With an entry on the back stack, cancel steps back one department level; at the top
			// level it closes the activity with the right-slide animation.
			if(getFragmentManager().getBackStackEntryCount()>0){
				getFragmentManager().popBackStack();
			}
			else{
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.push_fragment_right_in, R.anim.push_fragment_right_out);
			}
			break;
		case R.id.card_SendSms_btn:     //点击发送短信的事件
			final MyDialog.Builder mbuilder = new MyDialog.Builder(getActivity());
			// These sizes are set on the MyDialog class itself, not on this builder, before the
			// bottom sheet is built.
			MyDialog.buttonMinWidth=300;
			MyDialog.buttonMinHeight=50;
			// The sheet has three buttons: group SMS, department details, and a third one with no
			// listener.
			mbuilder
					.addButton("群发短信", 0 ,new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// The chooser gets this level's lv, rv and cid, with cid sent under
							// the key "cId" and routeKey under "key".
							Intent intent = new Intent(getActivity(),ChooseCardActivity.class);
							 intent.putExtra("lv", lv);
							 intent.putExtra("rv", rv);
							 intent.putExtra("cId", cid);
							 intent.putExtra("key", routeKey);
							 startActivity(intent);
							 getActivity().overridePendingTransition(R.anim.push_up, R.anim.no_animation);
							 mbuilder.dismiss();
						}
						
					}).addButton("部门详情", 0 ,new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							Intent intent=new Intent(getActivity(),PersonDetailActivity.class);
							intent.putExtra("id", parentID);
							intent.putExtra("key", routeKey);
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.push_fragment_left_in, R.anim.push_fragment_left_out);
							mbuilder.dismiss();
						}
						
					}).addButton(R.string.allcom_op_dialog_button4_str, 0, null)
					.setDialogGravity(Gravity.BOTTOM,true,false).show();
			
			break;
		case R.id.card_Search_clear:  //点击清除搜索内容的事件
			// Setting the text to empty fires afterTextChanged, which sets condition to null,
			// hides the clear icon and reloads the parent's children.
			card_search_et.setText("");
			condition = null;
			break;
		case R.id.card_Title_tv:   //这里增加单位名称的跳转事件
			// Tapping the title opens the detail screen for the current parent, with the same
			// extras as the department-details button but no transition animation.
			Intent intent = new Intent(getActivity(),PersonDetailActivity.class);
			intent.putExtra("id", parentID);
			intent.putExtra("key", routeKey);
			startActivity(intent);
			break;
		}	
	}
}

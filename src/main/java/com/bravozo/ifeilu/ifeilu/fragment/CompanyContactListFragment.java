/*
 * A company directory screen backed by the local database: by default it lists the user's
 * companies, and once text is typed in the search box it lists matching cards instead. The
 * `condition` field holds the search text or null, and it decides which loader query runs and
 * which of the two adapters the list shows. Any database change reaches the screen through
 * `restartLoader(0, …)`, which is called from resume, broadcasts, search edits and the dialog
 * actions. The company action dialog can download a company's cards on a worker thread through
 * `getCards`. That thread reports progress and outcome back to the UI only through messages to
 * `handler`.
 */
package com.bravozo.ifeilu.ifeilu.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.LoginActivity;
import com.bravozo.ifeilu.ifeilu.activity.contact.AddCompanyActivity;
import com.bravozo.ifeilu.ifeilu.activity.contact.CompanyListActivity;
import com.bravozo.ifeilu.ifeilu.activity.contact.PersonDetailActivity;
import com.bravozo.ifeilu.ifeilu.activity.group.GroupContactActivity;
import com.bravozo.ifeilu.ifeilu.adapter.CardListAdapter;
import com.bravozo.ifeilu.ifeilu.adapter.CompanyListAdapter;
import com.bravozo.ifeilu.ifeilu.bean.TCard;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.service.XmppService;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluInterfaceException;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.NetUtil;
import com.bravozo.ifeilu.ifeilu.util.XmppTool;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
import com.bravozo.ifeilu.ifeilu.view.MySelector;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

/**
 * Serves as the loader callback for a single loader with id 0, and as the adapter callback that
 * opens the company action dialog.
 */
public class CompanyContactListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, CompanyListAdapter.Callback {
	
    private View view;
    private ListView companyList;
    private MyBroadcastReciver broadcastReciver;
    private HttpDataManager httpDataManager;
    /**
     * Written by `getCards` on the worker thread from the interface error text, and read later by
     * handler message 4 to decide whether to force a logout.
     */
    private String errMsg;
    private CompanyListAdapter adapterCompany;
    private CardListAdapter adapterCard;
    private IfeiluPreference mPreference;
    private View mFoot;
    /**
     * Null whenever no progress dialog is showing. Handler messages 0 and 10002 create it only
     * when it is null, and messages 1 and 10001 dismiss it and null it again, so at most one
     * dialog exists at a time.
     */
    private ProgressDialog proDialog;
    private String sessionId;
    private DataBaseDataManager dataBaseDataManager;
    /**
     * Null means company mode. Any non-null value is the current search text, and the next loader
     * created by `onCreateLoader` uses it as the search term.
     */
    private String condition;
    private String phone;
    /**
     * True while the company adapter is attached to the list. The first search result then
     * switches the list to the card adapter and clears the flag, so later search results only swap
     * cursors.
     */
    private Boolean isFirst = true;
    
    private EditText company_search_et;
    private RelativeLayout comp_group;
    private TextView comp_group_tv2;
    private ImageView company_Search_clear;
    
    @SuppressLint("InflateParams")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_company_contact_list, container, false);
        companyList = (ListView) view.findViewById(R.id.list_fragment_companylist);
        company_search_et = (EditText)view.findViewById(R.id.company_search_et);
        company_Search_clear = (ImageView)view.findViewById(R.id.company_Search_clear);
        // Starts every new view in company mode, so the first load lists companies and not search
        // results.
        condition = null;
        comp_group = (RelativeLayout)view.findViewById(R.id.comp_group);
        comp_group_tv2 = (TextView)view.findViewById(R.id.comp_group_tv2);
        // The footer row is removed while searching and put back when the search is cleared, so it
        // only appears under the company list.
        mFoot = inflater.inflate(R.layout.company_footer, null,false);
        companyList.addFooterView(mFoot);
        proDialog = null;
        return view;
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentFilter intentFilter =new IntentFilter();
        intentFilter.addAction("reflash");
        // The receiver is created once and reused. It is registered here and unregistered in
        // `onDestroy`.
        if (null==broadcastReciver) {
            broadcastReciver = new MyBroadcastReciver();
        }
        getActivity().registerReceiver(broadcastReciver, intentFilter);
        comp_group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(), GroupContactActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
        
        int normalColor = getResources().getColor(R.color.search_default_color);
        int focusColor = getResources().getColor(R.color.search_focus_color);
        int strokeColor = getResources().getColor(R.color.search_border_color);
        //构建文本框Statelist并设置文本框Stroke
        LayerDrawable bg=MySelector.getBorderBg(MySelector.getRoundCornerSelector(normalColor, focusColor, new float[]{DensityUtil.dip2px(getActivity(), 4)}), strokeColor, new int[]{DensityUtil.dip2px(getActivity(), 4),DensityUtil.dip2px(getActivity(), 4),DensityUtil.dip2px(getActivity(), 4),DensityUtil.dip2px(getActivity(), 4)}, new float[]{0});
        MySelector.setBorderBg(company_search_et, bg);
        //监听搜索输入框
        company_search_et.addTextChangedListener(new MyTextWatcher());
    	company_Search_clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Setting empty text fires `MyTextWatcher`, which turns the screen back to company
				// mode and restarts the loader.
				company_search_et.setText("");
				condition=null;
			}
		});
        
        mPreference = IfeiluPreference.getInstance(getActivity().getBaseContext());
        sessionId = mPreference.getSessionId();
        phone=mPreference.getCurrentUser();
        httpDataManager = HttpDataManager.getInstance(getActivity());
        dataBaseDataManager = DataBaseDataManager.getInstance(getActivity().getBaseContext());
        adapterCompany = new CompanyListAdapter(getActivity(), null,this);
        adapterCard = new CardListAdapter(getActivity(), null,true);
        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
        companyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long rowId) {
                // Rows are told apart by the text of their `R.id.item` view: "foot" is the
                // add-company footer, "company" is a company row, and anything else is a card row
                // from a search.
                if ("foot".equals(((TextView) v.findViewById(R.id.item)).getText()
                        .toString())) {
                    if (NetUtil.isNetworkConnected(getActivity())) {
                        Intent intent = new Intent(getActivity(), AddCompanyActivity.class);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.push_up,R.anim.no_animation);
                    }
                    else {
                        Toast.makeText(getActivity(), "请先连接网络", Toast.LENGTH_SHORT).show();
                    }

                }
                else if ("company".equals(((TextView) v.findViewById(R.id.item)).getText()
                        .toString())) {
                	// A company row whose status label holds one of these four status texts only
                	// shows that text as a toast. Any other row opens the company's card list with
                	// its id, card id, name and route key.
                	String comp_state = ((TextView) v.findViewById(R.id.comp_state_bottom)).getText()
                            .toString();
                	if ("用户已停用".equals(comp_state)) {
                		Toast.makeText(getActivity(), "用户已停用", Toast.LENGTH_SHORT).show();
					}else if ("用户未找到".equals(comp_state)) {
						Toast.makeText(getActivity(), "用户未找到", Toast.LENGTH_SHORT).show();
					}else if ("企业未找到".equals(comp_state)) {
						Toast.makeText(getActivity(), "企业未找到", Toast.LENGTH_SHORT).show();
					}else if ("企业已停用".equals(comp_state)) {
					    Toast.makeText(getActivity(), "企业已停用", Toast.LENGTH_SHORT).show();
					}else {
						String key=((TextView) v.findViewById(R.id.comp_route_key)).getText().toString();
	                	String id=((TextView) v.findViewById(R.id.comp_card_id)).getText().toString();
	                	String name=((TextView) v.findViewById(R.id.comp_name)).getText().toString();
	                	String cId=((TextView) v.findViewById(R.id.comp_id)).getText().toString();
						Intent intent=new Intent(getActivity(), CompanyListActivity.class);
						intent.putExtra("cId", cId);
						intent.putExtra("id", id);
						intent.putExtra("name", name);
						intent.putExtra("key", key);
						getActivity().startActivity(intent);	
						getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
                }
                else {
                	String isDept = ((TextView) v.findViewById(R.id.card_isDept)).getText()
                            .toString();
                	// An `isDept` value of "0" marks a person, which opens the person detail
                	// screen. Any other value is treated as a department and opens a card list,
                	// without a `cId` extra.
                	if ("0".equals(isDept)) {
                		Intent intent = new Intent(getActivity(), PersonDetailActivity.class);
                		intent.putExtra("id", ((TextView) v.findViewById(R.id.card_id)).getText()
                                .toString());
                		intent.putExtra("key", ((TextView) v.findViewById(R.id.card_item_key)).getText()
                                .toString());
                		startActivity(intent);
					}else {
						String id = ((TextView) v.findViewById(R.id.card_id)).getText()
	                            .toString();
	                    String name = ((TextView) v.findViewById(R.id.card_name)).getText()
	                            .toString();
	                    Intent intent = new Intent(getActivity(), CompanyListActivity.class);
	                    String route_key = ((TextView) v.findViewById(R.id.card_item_key)).getText()
	               .toString();
	               intent.putExtra("key", route_key);
	                    intent.putExtra("id", id);
	                    intent.putExtra("name", name);
	                    getActivity().startActivity(intent);
	                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
                }
            }
        });
                
        companyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
                    long id) {
                if ("foot".equals(((TextView) v.findViewById(R.id.item)).getText()
                        .toString())) {
                    if (NetUtil.isNetworkConnected(getActivity())) {
                        Intent intent = new Intent(getActivity(), AddCompanyActivity.class);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.push_up,R.anim.no_animation);
                    }
                    else {
                        Toast.makeText(getActivity(), "请先连接网络", Toast.LENGTH_SHORT).show();
                    }
                }
                else if ("company".equals(((TextView) v.findViewById(R.id.item)).getText()
                        .toString())) {
                    // A long press on a company row opens the same action dialog as the adapter's
                    // `click` callback.
                    showDialog(v);
                }
                else {
                	String cardId = ((TextView) v.findViewById(R.id.card_id)).getText()
                            .toString();
                    Intent intent = new Intent(getActivity(), PersonDetailActivity.class);
                    intent.putExtra("id", ((TextView) v.findViewById(R.id.card_id)).getText()
                            .toString());
                    intent.putExtra("key", ((TextView) v.findViewById(R.id.card_item_key)).getText()
                            .toString());
                    // A card id that is empty or is the literal text "null" means there is no
                    // person to open, so message 40000 shows a toast instead.
                    if(null!=cardId&&!"".equals(cardId)&&!"null".equals(cardId))                    
                   {
                        
                    	getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                    else {
                    	handler.sendEmptyMessage(40000);
                    }    
                }
                // Returning true consumes the long press, so the plain click handler does not fire
                // as well.
                return true;
            }
        });

    }
        
    @Override
    public void onResume() {
        super.onResume();
        // When returning while a search is active, the card adapter is attached at once and
        // `isFirst` is cleared. `onLoadFinished` then only swaps the cursor.
        if(null!=condition)
        {
        	isFirst=false;
        	companyList.setAdapter(adapterCard);
        }
        // Re-queries the database on every resume, so changes made on other screens appear when
        // the user comes back.
        getLoaderManager().restartLoader(0, null, this);
		// Paired with `onPageEnd` in `onPause`, so analytics times the screen only while it is
		// visible.
		MobclickAgent.onPageStart("通讯录");
    }

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("通讯录");

	}
        
    /**
     * Blocks on the network, so it is called only from the worker thread started in `showDialog`.
     * It reports the outcome by sending handler message 2 on success, 3 on network or other
     * failure, and 4 on an interface error.
     */
    public void getCards(String cid,String route_key) {
        try {
            // 通过CID获取名片
            String responseStr = httpDataManager.getAllCards(sessionId, cid,route_key);
            System.out.println(responseStr);
            // The success flag is read as the single character right after the 10-character
            // `"success":` key. For example, `"success":true` yields "t", and anything else takes
            // the branch that clears the company.
            String success = responseStr.charAt(responseStr.indexOf("\"success\":") + 10) + "";
            String data = "";
            if ("t".equals(success)) {
            	// Card records are present only when the text contains `}]"`, which marks the end
            	// of a record array held inside a string value.
            	if(responseStr.contains("}]\""))
        		{

            		// The start index skips the 7-character `"data":` key plus three more
            		// characters. For `"data":"[{…}]"` it lands just after the first `{`, and the
            		// end excludes the last `}`, leaving the records joined by `},{`.
            		data = responseStr.substring(responseStr.indexOf("\"data\":") + 10,
                            responseStr.indexOf("}]\""));
                    // Single quotes are turned into double quotes first. After that, each two
                    // backslashes followed by a quote become a single quote, so that escaped quote
                    // no longer ends a JSON string.
                    data = data.replaceAll("'", "\"");
                    data = data.replaceAll("\\\\\\\\\"" , "'");
                    // Each piece lost its braces in the split, so it is wrapped in `{…}` again
                    // before parsing.
                    String[] mlist = data.split("\\},\\{");
                    // Every record is parsed once before the company's old cards are deleted, so a
                    // bad record leaves them in place; otherwise the download replaces them.
                    for (int i = 0; i < mlist.length; i++) {
                        TCard.fromJsonObject(phone, new JSONObject("{" + mlist[i] + "}"), route_key);
                    }
                    // Old cards for this company, user and route key are deleted only after every
                    // record has parsed in the loop above.
                    dataBaseDataManager.delAllCardByCid(cid, mPreference.getCurrentUser(),route_key);
                    ContentValues values;
                    ArrayList<ContentValues> list = new ArrayList<ContentValues>();
                    for (int i = 0; i < mlist.length; i++) {
                        mlist[i] = "{" + mlist[i] + "}";
                        JSONObject jsonObject = new JSONObject(mlist[i]);
                        TCard card = TCard.fromJsonObject(phone, jsonObject,route_key);
                        values = card.toFixedContentValues4ifeilu();
                        // Rows are saved in batches. At i = 0 one row is written at once. Rows 1
                        // to 10000 are then written together at i = 10000, and the remainder is
                        // written after the loop. With three records, one row is saved here and
                        // two are saved at the end.
                        if (i % 10000 == 0) {
                            System.out.println(i);
                            list.add(values);
                            dataBaseDataManager.saveCard(list);
                            list.clear();
                        }
                        else {
                            list.add(values);
                        }
                    }
                    // Saves the last partial batch, which is empty when the count lands right
                    // after a batch boundary.
                    dataBaseDataManager.saveCard(list);        			
        		} else {
        			// No card data: the company's old cards are deleted.
        			dataBaseDataManager.delAllCardByCid(cid, mPreference.getCurrentUser(),route_key);
        		}
                // After a successful download the company's update time is refreshed and its
                // new-data flag is set to "0". Its stored card total is recounted from the
                // database, and its own card id is saved again.
                dataBaseDataManager.updateComTime(cid,route_key);
                dataBaseDataManager.setHasNewData(cid, "0",route_key);
                String cardId = dataBaseDataManager.getCompanyID(cid,route_key);
                int count = dataBaseDataManager.getPeopelCount(cid, mPreference.getCurrentUser(),route_key);
                dataBaseDataManager.saveCompanySum(cid, mPreference.getCurrentUser(),route_key,count+"");
                dataBaseDataManager.saveCompanyCardId(cid, mPreference.getCurrentUser(),route_key,cardId);
			} else {
                // A response not flagged as success empties the company's cards and stores "0" as
                // both its card total and its card id.
                dataBaseDataManager.delAllCardByCid(cid, mPreference.getCurrentUser(),route_key);
                dataBaseDataManager.saveCompanySum(cid, mPreference.getCurrentUser(),route_key,"0");
                dataBaseDataManager.saveCompanyCardId(cid, mPreference.getCurrentUser(),route_key,"0");
			}
            handler.sendEmptyMessage(2);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(3);
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(3);
        } catch (IfeiluInterfaceException e) {
            // Known interface error texts become company state codes 1 to 5 in the database.
            // Message 4 is then sent for any interface error, whether or not its text matched.
            errMsg = e.getError().getComment();
            if("用户已停用".equals(errMsg))
            {
            	DataBaseDataManager.getInstance(getActivity()).setState(cid, "1");
            }else if ("用户未找到".equals(errMsg)) {
				DataBaseDataManager.getInstance(getActivity()).setState(cid, "2");
			}else if ("企业未找到".equals(errMsg)) {
				DataBaseDataManager.getInstance(getActivity()).setState(cid, "3");
			}else if ("企业已停用".equals(errMsg)) {
				DataBaseDataManager.getInstance(getActivity()).setState(cid, "4");
			}else if ("企业服务已过期".equals(errMsg)) {
				DataBaseDataManager.getInstance(getActivity()).setState(cid, "5");
			}
            handler.sendEmptyMessage(4);
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(3);
        }
    }


    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(broadcastReciver);
        super.onDestroy();

    }
        
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (null==proDialog) {
                        // Indeterminate and not cancelable, so the user cannot dismiss it while
                        // cards download.
                        proDialog=ProgressDialog.show(getActivity(), null, "数据下载中...", true,false);// 是否形成一个活动的进度条
                    }
                    break;
                case 1:
                    if (null!=proDialog) {
                        proDialog.dismiss();
                        proDialog=null;
                    }
                    // Ends a download: it closes the progress dialog and re-queries so the updated
                    // card counts show.
                    getLoaderManager().restartLoader(0, null, CompanyContactListFragment.this);
                    break;
                case 10001: {
                    if (null!=proDialog) {
                        proDialog.dismiss();
                        proDialog=null;                
                        }
                    }
                break;
                case 10002: {
                    if (null==proDialog) {
                        proDialog=ProgressDialog.show(getActivity(), null, "数据加载中...", true,false);// 是否形成一个活动的进度条
                    }            
                    }
                break;
                case 2:
                    Toast.makeText(getActivity(), R.string.mycen_update_progress_message2_str, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(getActivity(), R.string.mycen_update_progress_message4_str, Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    // Only the "logged in elsewhere" error acts here. Other interface errors just
                    // leave their state code in the database.
                    if("账号在别处已登录".equals(errMsg))
                    {
                        new AlertDialog.Builder(getActivity()).setTitle("警告")
                                .setMessage("您的账号在其他地方登录。请注意账号安全，如非本人操作请及时联系管理员")
                                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clears the saved password, call confirmation, update and
                                        // lock flags, VLAN company and session, then marks the
                                        // user as logged out. It then closes XMPP, stops the
                                        // service and push, and opens the login screen in a new
                                        // cleared task.
                                        mPreference.removePassword(mPreference.getCurrentUser());
                                        mPreference.putConfirmBeforeCall(mPreference.getCurrentUser(), false);
                                        mPreference.putHasNewVersion(false);
                                        mPreference.putIsLock(false);
                                        mPreference.putVlanCid("0");
                                        mPreference.putIsLogout(true);
                                        mPreference.removeSession();
                                        XmppTool.closeConnection();
                                        XmppService.stopService(getActivity());
                                        PushManager.stopWork(getActivity());
                                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        getActivity().finish();
                                                
                                    }
                                }).setCancelable(false).show();
                    }
                    break;
                case 40000:
                	// Has no break and falls into `default`, which does nothing.
                	Toast.makeText(getActivity(), "该单位暂无人员", Toast.LENGTH_SHORT).show();
                default:
                    break;
            }
        }
    };

        
    private class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any "reflash" broadcast re-queries the list in whichever mode `condition` currently
            // selects.
            if(intent.getAction().equals("reflash"))
            {
                System.out.println("restartLoader");
                getLoaderManager().restartLoader(0, null, CompanyContactListFragment.this);
            }
        }
    }
        
    /**
     * A static class, so it keeps no reference to the fragment. It keeps only the database manager
     * and the current user's phone, both read from the context it was given.
     */
    public static class MyListLoader extends AsyncTaskLoader<Cursor> {
                
        private DataBaseDataManager dataBaseDataManager;
        private Boolean isSearch;
        private String data;
        private String phone;
        public MyListLoader(Context context,Boolean isSearch,String data) {
            super(context);
            this.isSearch=isSearch;
            this.data=data;
            dataBaseDataManager = DataBaseDataManager.getInstance(context);
            phone = IfeiluPreference.getInstance(context).getCurrentUser();
        }
        
    
        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Forces a fresh query each time loading starts, since no earlier result is cached or
            // delivered again.
            forceLoad();   
            }
        
        @Override
        public Cursor loadInBackground() {
            Cursor c;
            if(isSearch)
            {
                // In search mode it queries cards matching `data`. Otherwise it queries all
                // companies for the user. Either way the cursor passes to the adapter in
                // `onLoadFinished`.
                c = dataBaseDataManager.getSearchCard(data, phone);
            }
            else {
                c = dataBaseDataManager.getAllCompany(phone);
            }
            return c;
        }
    }
    

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String data=null;
        Boolean isSearch=false;
        // `condition` is read only when the loader is created, so a new search term takes effect
        // only through `restartLoader`.
        if (null==condition) {
            data=null;
            isSearch=false;
        }
        else {
            data=condition;
            isSearch=true;
        }
        return new MyListLoader(getActivity(),isSearch,data);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // The cursors held by both adapters are closed before the new one is attached, so
        // switching between company and search mode leaves no old cursor open.
        if(null!=adapterCompany.getCursor())
            adapterCompany.getCursor().close();
        if(null!=adapterCard.getCursor())
            adapterCard.getCursor().close();
        if(null==condition)
        {
            // The company adapter is set again on every company-mode load, and `isFirst` is reset
            // so the next search switches adapters again.
            companyList.setAdapter(adapterCompany);
            adapterCompany.swapCursor(c);
            isFirst=true;
        }else {            
            // Only the first search result attaches the card adapter. Later results while typing
            // swap cursors on the adapter already attached.
            if(isFirst)
            {
                isFirst=false; 

                companyList.setAdapter(adapterCard);
                adapterCard.swapCursor(c, true);
            }else {
                adapterCard.swapCursor(c, true);
            }
        }
        // Closes any loading dialog once results arrive.
        handler.sendEmptyMessage(10001);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor only from the adapter that matches the current mode.
        if(null==condition)
        {
            adapterCompany.swapCursor(null);
        }else {
            adapterCard.swapCursor(null);
        }
    }
    

    @Override
    public void click(View v) {
        showDialog(v);
    }
    private void showDialog(View v)
    {
    	// The status label is hidden only for companies with no problem state. The "update
    	// directory" action downloads only in that case and otherwise shows the failure toast.
    	final int state=	v.findViewById(R.id.comp_state_bottom).getVisibility();
        final MyDialog.Builder builder = new MyDialog.Builder(getActivity());
        final String cid = ((TextView) v.findViewById(R.id.comp_id)).getText().toString();
        final String routeKey=((TextView) v.findViewById(R.id.comp_route_key)).getText().toString();
        String cname = ((TextView) v.findViewById(R.id.comp_name)).getText().toString();
        // A static setting, so it changes the minimum button width for every dialog built after
        // this call.
        MyDialog.buttonMinWidth = 300;
        builder.setTitle(cname);
        builder.addButton("更新通讯录", 0, new View.OnClickListener() {
        	public void onClick(View v) {
        		if (NetUtil.isNetworkConnected(getActivity())) {
        			if(state==View.GONE){
	        					// Download sequence: message 0 shows the progress dialog,
	        					// `getCards` runs and queues its result toast, and message 1
	        					// closes the dialog and reloads. The image caches are then cleared
	        					// and one more reload is posted, so the list refreshes after the
	        					// cache clear as well.
	        					new Thread(new Runnable() {
        						@Override
        						public void run() {
        							handler.sendEmptyMessage(0);
		        					getCards(cid,routeKey);
		        					handler.sendEmptyMessage(1);
		        					ImageLoader.getInstance().clearDiskCache();
		        					ImageLoader.getInstance().clearMemoryCache();
		        					handler.post(new Runnable() {
		        						@Override
		        						public void run() {
		        							getLoaderManager().restartLoader(0, null,
		        									CompanyContactListFragment.this);
		        						}
		        					});
		        				}
	        				}).start();
        				}
        			else {
						handler.sendEmptyMessage(3);
						
					}
        			builder.dismiss();
            	}else {
            		Toast.makeText(getActivity(), "请先连接网络", Toast.LENGTH_SHORT).show();
            		builder.dismiss();
            	}
			}
        }).addButton("设置主号码", 0, new View.OnClickListener() {
        	public void onClick(View v) {
        		// The index in this array is the `which` value in the selection handler below.
        		// Indexes 0 to 4 map to the stored fields `phone1`, `phone2`, `shortNum`,
        		// `telephone1` and `telephone2`.
        		final String[] names = { "手机1", "手机2","短号","电话1","电话2"};
        		String comset=mPreference.getUserCompanyDefaultNumField(mPreference.getCurrentUser(), cid,routeKey);
        		// Turns the stored field key into its display label for the title. A key that is
        		// not one of the five is shown unchanged.
        		if(comset.equals("phone1"))
       				comset="手机1";
       			else if(comset.equals("phone2"))
       				comset="手机2";
       			else if(comset.equals("shortNum"))
       				comset="短号";
       			else if(comset.equals("telephone1"))
       				comset="电话1";
       			else if(comset.equals("telephone2"))
       				comset="电话2";
				new AlertDialog.Builder(getActivity()).setTitle("当前主号码:"+comset).setItems(names, new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which) {
        						switch (which) {
									case 0:
										mPreference.putUserCompanyDefaultNumField(mPreference.getCurrentUser(), cid, "phone1",routeKey);
										break;
									case 1:
										mPreference.putUserCompanyDefaultNumField(mPreference.getCurrentUser(), cid, "phone2",routeKey);
										break;
									case 2:
										mPreference.putUserCompanyDefaultNumField(mPreference.getCurrentUser(), cid, "shortNum",routeKey);
										break;
									case 3:
										mPreference.putUserCompanyDefaultNumField(mPreference.getCurrentUser(), cid, "telephone1",routeKey);
										break;
									case 4:
										mPreference.putUserCompanyDefaultNumField(mPreference.getCurrentUser(), cid, "telephone2",routeKey);
										break;

									default:
										break;
								}
        					}
        				}).setNegativeButton("取消",
        						null).show();
        		builder.dismiss();
			}
        }).addButton("删除该单位", MyDialog.TEXT_RED_COLOR, new View.OnClickListener() {
        	public void onClick(View v) {
        		// Deletes the company row and its cards. An error toast shows only when neither
        		// delete removed a row, so partial success still counts as deleted.
        		int success= dataBaseDataManager.delCompanyBycID(cid, mPreference.getCurrentUser(), routeKey);
        		int delsuccess=dataBaseDataManager.delCardBycID(cid, routeKey);
        		if(success==0&&delsuccess==0) {
        			Toast.makeText(getActivity(), R.string.allcom_error_tip_str, Toast.LENGTH_SHORT).show();
        		}else
        		{
        			getLoaderManager().restartLoader(0, null, CompanyContactListFragment.this);
        			// The first remaining company the user belongs to becomes the current company
        			// and VLAN company. When none remain, the company and VLAN ids become "0", the
        			// key becomes empty and the VLAN key becomes "0".
        			List<HashMap<String, String>> list =  dataBaseDataManager.getCompanyListMyPhoneIn(phone);
    				if(list.size()!=0)
                	{
                		mPreference.putCompany(phone, list.get(0).get("cId"));
                		mPreference.putKey(phone, list.get(0).get("cKey"));
                		mPreference.putVlanCid(list.get(0).get("cId"));
                		mPreference.putVlanKey(list.get(0).get("cKey"));
                	}else
                	{
                		mPreference.putCompany(phone,"0");
            			mPreference.putKey(phone,"");
            			mPreference.putVlanCid("0");
            			mPreference.putVlanKey("0");
                	}
        		}
        		builder.dismiss();
			}
        }).addButton(R.string.allcom_op_dialog_button4_str, 0, null)
                .setDialogGravity(Gravity.BOTTOM, true, false).show();
    	
    }
    
 
    
	private class MyTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			
		}

		@Override
		public void afterTextChanged(Editable arg0) {
			String newText=arg0.toString();
			String newFilter=null;
			// Empty text counts as no search, so clearing the box returns to company mode instead
			// of searching for "".
			if(null==newText||"".equals(newText))
			{
				newFilter=null;
			}else {
				newFilter=newText;
			}
			
			// Acts only when the filter really changed. Both null, or equal text, does nothing.
			// For example, going from null to "a" enters search mode, and going from "a" to ""
			// turns back to company mode.
			if ((null != condition || null != newFilter)
					&& (null == condition || !condition.equals(newFilter))) {
				condition = newFilter;
				if (null == newFilter) {
					company_Search_clear.setVisibility(View.GONE);
					comp_group.setVisibility(View.VISIBLE);
					comp_group_tv2.setVisibility(View.VISIBLE);
					// The footer is put back only when it is absent, so clearing the search twice
					// never adds a second footer.
					if(companyList.getFooterViewsCount()<=0)
						companyList.addFooterView(mFoot);
				}else {
					company_Search_clear.setVisibility(View.VISIBLE);
					comp_group.setVisibility(View.GONE);
					comp_group_tv2.setVisibility(View.GONE);

					// Removing the footer during a search keeps the add-company row out of the
					// search results.
					if(companyList.getFooterViewsCount()>0)
						companyList.removeFooterView(mFoot);
				}
				getLoaderManager().restartLoader(0, null,
						CompanyContactListFragment.this);
			}
		}
				
	}
}

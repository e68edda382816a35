/*
 * Shows the current user's SIP accounts and lets them pick one. The list first comes from the
 * local database. A worker thread then fetches the accounts from the server and saves them, and a
 * Handler message makes the UI thread reload the rows. Tapping a row stores that account's uCCI
 * for the user and restarts CCISipService. The add entry only opens an info dialog that can lead
 * to a phone-call prompt.
 */
package com.bravozo.ifeilu.ifeilu.activity.sip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.adapter.CCISipListAdapter;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.service.CCISipService;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CCISipListActivity extends Activity {

    private Button ccisip_back_bt;
    private ListView ccisip_list;
    private TextView ccisip_add;
    private CCISipListAdapter adapter;
    private DataBaseDataManager dataBaseDataManager;
    /**
     * The same list object is handed to the adapter, so refreshes clear and refill it in place;
     * assigning a new list here would leave the adapter showing stale rows.
     */
    private ArrayList<HashMap<String, String>> arrayList;
    private IfeiluPreference mPreference;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only the fetch thread sends 20000, after it has saved the server data, so the
                // rows are re-read from the database for the current user.
                case 20000:
                    arrayList.clear();
                    arrayList.addAll(dataBaseDataManager.getAllCCIs(mPreference.getCurrentUser()));
                    adapter.notifyDataSetInvalidated();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ccisip_list);

        ccisip_back_bt = (Button) findViewById(R.id.ccisip_back_bt);
        ccisip_list = (ListView) findViewById(R.id.ccisip_list);
        // The empty view is shown whenever the adapter has no rows, for example before the first
        // fetch has saved anything.
        ccisip_list.setEmptyView(findViewById(android.R.id.empty));
        View headerView = getLayoutInflater().inflate(R.layout.head_ccisip_list, null);
        // Passing false makes the header unselectable, and it moves every data row's position up
        // by one.
        ccisip_list.addHeaderView(headerView, null, false);
        ccisip_add = (TextView) findViewById(R.id.ccisip_add);

        dataBaseDataManager = DataBaseDataManager.getInstance(this);
        mPreference = IfeiluPreference.getInstance(this);
        // Rows cached in the database are shown at once, without waiting for the network.
        arrayList = dataBaseDataManager.getAllCCIs(mPreference.getCurrentUser());
        adapter = new CCISipListAdapter(this, arrayList);
        ccisip_list.setAdapter(adapter);

        // The network call runs off the UI thread. If success is false or any step throws, nothing
        // is saved and the cached rows stay on screen.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String result = HttpDataManager.getInstance(CCISipListActivity.this).getCyAccounts(mPreference.getSessionId());
                    System.out.println("getCyAccounts " + result);
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optBoolean("success")) {
                        // The data field is read as a string and parsed again as a JSON array
                        // before it is saved.
                        JSONArray jsonArray = new JSONArray(jsonObject.optString("data"));
                        dataBaseDataManager.saveCCI(jsonArray, mPreference.getCurrentUser());
                        handler.sendEmptyMessage(20000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        ccisip_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is offset by one because of the list header
                mPreference.putCCISip(mPreference.getCurrentUser(), arrayList.get(position - 1).get("uCCI"));
                // Stopping first and then starting lets the service start again and pick up the
                // newly stored uCCI. The isServiceRunning check skips the start if the service is
                // still reported as running.
                Intent sipIntent = new Intent(getApplicationContext(), CCISipService.class);
                stopService(sipIntent);
                if (!MainActivity.isServiceRunning(CCISipListActivity.this, "com.bravozo.ifeilu.ifeilu.service.CCISipService")) {
                    startService(sipIntent);
                }
                // Redraws the visible rows after the stored choice has changed.
                adapter.notifyDataSetInvalidated();
            }
        });

        ccisip_back_bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                // Applies the right-slide animation to the closing activity.
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        ccisip_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog. The other button hands the same number shown in
                // the message to PhoneUtil.showTelDialog, then closes this dialog.
                new AlertDialog.Builder(CCISipListActivity.this).setMessage("云视频面向企业提供运营商级的视频电话，视频会议、桌面共享和远程协作等功能，如需开通试用请详询客服电话：000-55501234")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int second) {
                                dialogInterface.dismiss();
                            }
                        }).setPositiveButton("联系客服", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                PhoneUtil.showTelDialog(CCISipListActivity.this, "000-55501234");
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }
}

/*
 * Shows the phone number passed in the intent and lets the user either submit the verification
 * code typed into the field or ask for a new code. Both actions run the inner AsyncTask, which
 * reads the activity's flag when it is created. It then either confirms the code, and on success
 * opens the password screen with the phone and the returned session id, or requests a fresh code.
 * A 90-second countdown locks the request button. It starts in onCreate, is restarted by every
 * request that goes out, and is cancelled in onDestroy.
 */
package com.bravozo.ifeilu.ifeilu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.setting.SetPasswordActivity;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluInterfaceException;
import com.bravozo.ifeilu.ifeilu.util.NetUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class ValidationActivity extends Activity {
	private String phone;
	private String code;
	private TextView valCancel_btn;
	private TextView valNext_btn;
	private TextView val_msg_phone;
	private EditText valCode_et;
	private Button valRequestCode_btn;
	private Validation validation;
	/**
	 * Decides which request the Validation task sends. Each task copies it when created, so it
	 * must be set before the task is constructed.
	 */
	private int flag = 0; //0: 确认验证码, 1: 请求验证码

    /**
     * Reads the "phone" extra, which is both shown with a "+86 " prefix and sent with every
     * request. The countdown starts at once, so the request button is locked during the first 90
     * seconds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation);  
        phone = getIntent().getStringExtra("phone");
       
        valCancel_btn = (TextView) findViewById(R.id.valCancel_btn);
        valNext_btn = (TextView) findViewById(R.id.valNext_btn);
        val_msg_phone = (TextView) findViewById(R.id.val_msg_phone);
        valCode_et = (EditText) findViewById(R.id.valCode_et);
        valRequestCode_btn = (Button) findViewById(R.id.valRequestCode_btn);
        
        val_msg_phone.setText("+86 "+phone);
        int color = getResources().getColor(R.color.text_color);
        valCode_et.setTextColor(color);
        
        valCancel_btn.setOnClickListener(onClickListener);
        valNext_btn.setOnClickListener(onClickListener);
        valRequestCode_btn.setOnClickListener(onClickListener);
              
        // Runs 90000 ms with a tick every 1000 ms, so the button label counts down from about 90
        // to 0 before onFinish unlocks it.
        ct = new CountTimer(90000,1000);
        ct.start();
    }
    
    private View.OnClickListener onClickListener = new View.OnClickListener(){
    	public void onClick(View v) {
    		switch (v.getId()) {
    			case R.id.valCancel_btn:
    				new AlertDialog.Builder(ValidationActivity.this)  
    		        .setTitle(R.string.val_cancel_dialog_title_str)
    		        .setNegativeButton(R.string.val_cancel_dialog_btn2_str,null)
    		        .setPositiveButton(R.string.val_cancel_dialog_btn1_str, new DialogInterface.OnClickListener(){
    		        	public void onClick(DialogInterface dialog, int which) {
    		        		dialog.dismiss();
    		        		ValidationActivity.this.finish();
    		        	}
    		        })
    		        .show();
    				break;
    			case R.id.valNext_btn:
    				// Set before attemptValidation, because the task built there copies flag into
    				// its mode.
    				flag = 0;
    				attemptValidation();
    				break;
    			case R.id.valRequestCode_btn:
                    flag = 1;
                    
                    // Without a network no request is sent and the countdown is not restarted; the
                    // wireless settings screen opens instead.
                    if(NetUtil.isNetworkConnected(ValidationActivity.this)){
                    	validation = new Validation();
                        validation.execute((Void) null);
                        // Calling start on the running timer begins the 90 seconds again, so each
                        // new request re-locks the button for a full period.
                        ct.start();
                    }else{
        				Toast.makeText(ValidationActivity.this,"请先连接网络", Toast.LENGTH_SHORT).show();
        				Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
        	    		startActivity(intent);
        			}
    				break;
    		}
		}
    };
    
    /**
     * Reads the field and removes all whitespace, so " 12 34 " becomes "1234". A code left empty
     * only shows a toast and sends nothing; otherwise the task runs if the network is up.
     */
    public void attemptValidation(){
    	code = valCode_et.getText().toString();
        //缺省为false，不取消
        boolean cancle = false;
      //移除空格
        code = code.trim();
        // trim alone would keep inner spaces; this also drops those and any tabs or line breaks.
        code = code.replaceAll("\\s", "");
        //检查有无输入验证码
        if (TextUtils.isEmpty(code)) {
            cancle = true;
        }
        
        if(cancle){
        	Toast.makeText(ValidationActivity.this,R.string.val_no_code_str, Toast.LENGTH_SHORT).show();
        }else{
        	if(NetUtil.isNetworkConnected(this)){
            	validation = new Validation();
                validation.execute((Void) null);
            }else{
    			Toast.makeText(this,"请先连接网络", Toast.LENGTH_SHORT).show();
    			Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
    			startActivity(intent);
    		}
        }
        
    }
  
    
    //异步数据处理
  	public class Validation extends AsyncTask<Void,Void,Boolean>{
  		/**
  		 * sessionId stays empty unless a confirm succeeds. errorMsg keeps this default for
  		 * protocol and I/O failures, since only the interface exception replaces it with the
  		 * server's comment.
  		 */
  		String sessionId="";
  		String errorMsg = "请求超时";
  		int mode = flag;
  		@Override
  		protected Boolean doInBackground(Void... params) {
  			HttpDataManager mHttp = HttpDataManager.getInstance(ValidationActivity.this);
  			if(mode == 0){ //确认验证码
  				// Reads the activity's field on the worker thread, so it gets the value
  				// attemptValidation stored just before the task started.
  				String code = ValidationActivity.this.code;
  				try {
  					sessionId = mHttp.activeCodeConfirm(phone, code);
  				} catch (IfeiluInterfaceException e) {
  					errorMsg = e.getError().getComment();
  					return false;
  				} catch (ClientProtocolException e) {
  					e.printStackTrace();
  					return false;
  				} catch (IOException e) {
  					e.printStackTrace();
  					return false;
  				}
  			}else if(mode == 1){ //请求验证码
  	  			try {
  					mHttp.activeRequest(phone, getResources().getString(R.string.activation));
  				} catch (IfeiluInterfaceException e) {
  					errorMsg = e.getError().getComment();
  					return false;
  				} catch (ClientProtocolException e) {
  					e.printStackTrace();
  					return false;
  				} catch (IOException e) {
  					e.printStackTrace();
  					return false;
  				}
  			}
  			// Also reached when mode is neither 0 nor 1, which reports success without sending
  			// anything.
  			return true;
  		}
  		
  		@Override
  		protected void onPostExecute(final Boolean bool){
  			if(bool){
  				if(mode == 0){
  					Intent intent = new Intent(ValidationActivity.this,SetPasswordActivity.class);
  					intent.putExtra("phone", phone);
  					intent.putExtra("sessionId", sessionId);
  					intent.putExtra("flag", 0);
  					startActivity(intent);
  				}else{
  					validation = null;
  				}
  			}else{
  				Toast.makeText(ValidationActivity.this,errorMsg, Toast.LENGTH_SHORT).show();
  			}
  		}
  		
  		@Override
  		protected void onCancelled(){
  			validation = null;
  		}
  	}
  	
  //按钮倒计时
  	CountTimer ct;
  	/**
  	 * onTick greys out and disables the request button with the seconds left in its label;
  	 * onFinish re-enables it and restores the plain label and colour.
  	 */
  	class CountTimer extends CountDownTimer{
  		public CountTimer(long millisInFuture ,long countDownInterval){
  			super(millisInFuture,countDownInterval);
  		}
  		
  		@Override 
      	public void onFinish() {  
  			valRequestCode_btn.setClickable(true);
  	    	valRequestCode_btn.setText(R.string.val_request_code_str);
  	    	valRequestCode_btn.setBackgroundColor(getResources().getColor(R.color.button_vale_enable_color));
      	}
          
      	@Override 
      	public void onTick(long millisUntilFinished) {  
      		// Whole seconds by integer division, so 45999 ms left shows the label followed by
      		// "(45)".
      		valRequestCode_btn.setText(getString(R.string.val_request_code_str)+"("+millisUntilFinished/1000+")");
      		valRequestCode_btn.setClickable(false);
      		valRequestCode_btn.setBackgroundColor(getResources().getColor(R.color.button_vald_color));
      		valRequestCode_btn.setTextColor(getResources().getColor(R.color.white));
      	}
  	}
  	
  	

	@Override
	protected void onResume() {
		super.onResume();
		// Page-start and resume events pair with the page-end and pause events in onPause.
		MobclickAgent.onPageStart("验证码"); //统计页面
	    MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("验证码");
	    MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops further ticks, so the timer does not go on updating the button after the activity
		// is gone.
		ct.cancel();
	}
}

/*
 * Handles taps and long presses on rows of a call-log list. A tap reads the number and a second
 * "video" field from the row's own views and cleans up the number. It then routes the call by
 * address: an address with the video domain starts a video session through the application's
 * getCCISIPSDK object, and any other "@" address places an audio call through SipManager's
 * LinphoneCore. A plain number is either dialed at once or offered in a MyDialog chooser, whose
 * ordinary, network and video buttons depend on which accounts are ready. A long press takes the
 * row's call-log ID from the shared cursor and offers to delete it through ContactDao.
 */
package com.bravozo.ifeilu.ifeilu.listener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.MyApplication;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.sip.InComingPhoneActivity;
import com.bravozo.ifeilu.ifeilu.activity.sip.InComingVideoActivity;
import com.bravozo.ifeilu.ifeilu.activity.sip.SipSettingsActivity;
import com.bravozo.ifeilu.ifeilu.dao.ContactDao;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;
import com.bravozo.ifeilu.ifeilu.util.SipManager;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;

import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;

/**
 * 
 * 通话记录列表项点击监听 
 */
public class CallLogItemClickListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    /**
     * Used for every dialog, toast, activity start and application-object lookup in both handlers.
     */
    private Context context;
    
    /**
     * Cursor over the listed call-log rows. It is read only in onItemLongClick, where it is moved
     * to the clicked adapter position, so its row order must match the list's.
     */
    private Cursor data;
    
    /**
     * When true, the tap path skips the placeholder and dash cleanup, and a long press shows no
     * delete dialog. Both handlers unbox it, so it must not be null.
     */
    private Boolean isSearch;
    
    /**
     * Stores the references as given; the cursor stays owned by the caller and is never closed
     * here.
     */
    public CallLogItemClickListener(Context _context,
        Cursor _data,
        Boolean _isSearch,
        int _searchType)
    {
        context = _context;
        data = _data;
        isSearch = _isSearch;
    }
    
    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int pos, long id)
    {
        // The number comes from the row's displayed text rather than the cursor, so any display
        // formatting (spaces, a dash suffix, the unknown-number placeholder) has to be undone
        // below.
        TextView itemPhoneNumber = (TextView) v.findViewById(R.id.call_log_number);
        String phoneNumber = itemPhoneNumber.getText().toString();
       
        // A non-empty value here is enough to show the chooser and, with the SDK and a stored
        // CCISip value, adds the video button, which calls this exact text.
        TextView itemCCISip = (TextView)v.findViewById(R.id.video_name);
        final String cciSip = itemCCISip.getText().toString();

       
        System.out.println(cciSip);
        // Removes every space, e.g. "123 456" becomes "123456". The empty and literal "null"
        // checks run after this, so text made only of spaces counts as having no number.
        phoneNumber = phoneNumber.replaceAll(" ", "");
        if (!TextUtils.isEmpty(phoneNumber) && !"null".equals(phoneNumber))
        {
            // List rows only: the unknown-number placeholder is swapped for the name view's text,
            // then everything from the first dash on is cut, e.g. "12345-Region" becomes "12345".
            // A number that itself contains a dash is cut at that dash too.
            if (!isSearch)
            {
                // The name view then supplies the value, and the dash cut below also applies to
                // it.
                if ("未知号码".equals(phoneNumber))
                {
                    TextView itemPhoneName = (TextView) v.findViewById(R.id.call_log_name);
                    phoneNumber = itemPhoneName.getText().toString();
                }
                // 如果有归属地的号码
                if (phoneNumber.indexOf("-") != -1)
                {
                    // 还原成真实号码,去除归属地部分
                    phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf("-"));
                }
            }
            
            System.out.println(phoneNumber);
            // An "@" marks an address that bypasses the chooser and is called directly, as video
            // or audio depending on its domain.
            if(phoneNumber.contains("@"))
            {
            	// The video-domain check is a plain substring test, so it matches wherever the
            	// suffix appears in the address.
            	if(phoneNumber.contains("@onecc.me"))
            	{
            		// Without the SDK object, no call is made and the user only sees a notice.
            		if(((MyApplication) context.getApplicationContext()).getCCISIPSDK()!=null)
            		{
                		// Keeps the part before the domain, e.g. "alice@<domain>" gives "alice".
                		// That bare name is both the call target and the display name.
                		final String finalphone = phoneNumber.substring(0, phoneNumber.indexOf("@onecc.me"));
                		String sessionId = "";
                		// The result is concatenated with "" below, so a null session ID reaches
                		// the activity as the text "null".
                		sessionId = ((MyApplication) context.getApplicationContext())
                                .getCCISIPSDK().call(finalphone, true);
                		
                		// The extras carry the session ID, false for the incoming flag and the
                		// display name. NEW_TASK allows the start from a non-activity context.
                		Intent mintent = new Intent(context, InComingVideoActivity.class);
                		
                        mintent.putExtra("sessionId", sessionId + "");
                        mintent.putExtra("isIncomingPhone", false);
                        mintent.putExtra("callerDisplayName", finalphone);
                        mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mintent);
            			
            		}
            		else
            		{
            			// Non-cancelable notice saying video calling is not enabled and to contact
            			// an administrator. Its OK listener does nothing beyond the default
            			// dismissal.
            			new AlertDialog.Builder(context)
                        .setMessage("您尚未开通视频功能, 如需开通请联系管理员")
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                }
                            })
                        
                        .setCancelable(false)
                        .show();
            		}
            	}
            	else
            	{
            		// All three must be non-null before an audio SIP call is attempted. Otherwise
            		// the user is asked whether to open SipSettingsActivity.
            		if (SipManager.getInstance() != null && SipManager.getInstance().mLc != null
                            && SipManager.getInstance().mLc.getDefaultProxyConfig() != null)
                    {
                    	//打网络电话
                        LinphoneCore lc = SipManager.getInstance().mLc;
                        try
                        {
                            // Audio only, with low bandwidth on. The chooser's network-call button
                            // uses the same setup but with low bandwidth off.
                            final LinphoneCallParams params = lc.createDefaultCallParameters();
                            params.setVideoEnabled(false);
                            params.enableLowBandwidth(true); 
                			// The address is "sip:" plus the number exactly as cleaned, relying on
                			// the domain it already contains.
                			lc.inviteAddressWithParams(
                                    LinphoneCoreFactory.instance().createLinphoneAddress(
                                    		"sip:"+phoneNumber),params);
                			System.out.println(phoneNumber);
                			// Called only on this direct path. The chooser's network-call button
                			// never calls it.
                			DataBaseDataManager.getInstance(context).copyLastCallLogs(context);
                			
                            Intent intent = new Intent(context, InComingPhoneActivity.class);
                            context.startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            // Any exception from building the parameters, parsing the address or
                            // sending the invite lands here. It shows a failure toast, and
                            // InComingPhoneActivity is not opened.
                            e.printStackTrace();
                            Toast.makeText(context, "网络电话拨打失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        // Not cancelable, so the user must choose: OK opens SipSettingsActivity,
                        // Cancel just closes the dialog.
                        new AlertDialog.Builder(context)
                            .setTitle("未设置网络电话账号")
                            .setMessage("未设置网络电话账号，马上就去设置？")
                            .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        Intent intent =
                                            new Intent(context, SipSettingsActivity.class);
                                        context.startActivity(intent);
                                    }
                                })
                            .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener()
                                {
                                    
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                    }
                                })
                            .setCancelable(false)
                            .show();
                    }
                }
            	
            }
            else
            {
            	// Final copy so the button listeners can capture the cleaned number.
            	final String sipadd = phoneNumber;
            	// The chooser appears if any one holds: SIP is ready, the current user's stored
            	// CCISip is not exactly "", or the row's video field is non-empty. A null from
            	// getCCISip also passes, since only an exact empty string fails. If none hold, the
            	// number is dialed straight away.
            	if ((SipManager.getInstance() != null && SipManager.getInstance().mLc != null
                        && SipManager.getInstance().mLc.getDefaultProxyConfig() != null)||(!"".equals(IfeiluPreference
                                .getInstance(context).getCCISip(IfeiluPreference.getInstance(context)
                                    .getCurrentUser())))||!"".equals(cciSip))
                {
                    final MyDialog.Builder builder = new MyDialog.Builder(context);
                    builder.setTitle(phoneNumber);
                    // Always added, so the chooser always offers at least regular dialing.
                    builder.addButton("普通电话", 0, new View.OnClickListener()
                    {
                        
                        public void onClick(View v)
                        {
                            PhoneUtil.dialPhone(context, sipadd);
                            builder.dismiss();
                        }
                    });
                    // Added only if SIP is ready when the dialog is built. The listener checks
                    // again because the core or proxy can change before the tap.
                    if(SipManager.getInstance() != null && SipManager.getInstance().mLc != null
                            && SipManager.getInstance().mLc.getDefaultProxyConfig() != null)
                    {
                    	
                    	builder.addButton("网络电话", 0, new View.OnClickListener()
                        {
                            
                            public void onClick(View v)
                            {
                                if (SipManager.getInstance() != null && SipManager.getInstance().mLc != null
                                        && SipManager.getInstance().mLc.getDefaultProxyConfig() != null)
                                {
                                    LinphoneCore lc = SipManager.getInstance().mLc;
                                    // For example, "12345" becomes "sip:12345@" followed by the
                                    // default proxy config's domain.
                                    String sipAddress = "sip:" + sipadd;
                                    if (!sipAddress.contains("@"))
                                    {
                                        sipAddress += "@" + lc.getDefaultProxyConfig().getDomain();
                                    }
                                    try
                                    {
                                        final LinphoneCallParams params = lc.createDefaultCallParameters();
                                        params.setVideoEnabled(false);
                                        // Unlike the direct "@" path, low bandwidth is off for
                                        // calls made from the chooser.
                                        params.enableLowBandwidth(false); 
                            			lc.inviteAddressWithParams(
                                                LinphoneCoreFactory.instance().createLinphoneAddress(
                                                		sipAddress),params);
                                        Intent intent = new Intent(context, InComingPhoneActivity.class);
                                        context.startActivity(intent);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        Toast.makeText(context, "网络电话拨打失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                else
                                {
                                    new AlertDialog.Builder(context)
                                        .setTitle("未设置网络电话账号")
                                        .setMessage("未设置网络电话账号，马上就去设置？")
                                        .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener()
                                            {
                                                
                                                public void onClick(DialogInterface dialog,
                                                    int whichButton)
                                                {
                                                    Intent intent =
                                                        new Intent(context,
                                                            SipSettingsActivity.class);
                                                    context.startActivity(intent);
                                                }
                                            })
                                        .setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener()
                                            {
                                                
                                                public void onClick(DialogInterface dialog,
                                                    int whichButton)
                                                {
                                                }
                                            })
                                        .setCancelable(false)
                                        .show();
                                }
                                // Closes the chooser whether the call started, failed, or the
                                // settings prompt was shown.
                                builder.dismiss();
                            }
                        });
                    }
                    // Needs all three: a non-empty row video field, the SDK object, and a stored
                    // CCISip for the current user that is not exactly "".
                    if(!"".equals(cciSip)&&((MyApplication) context.getApplicationContext()).getCCISIPSDK()!=null
                    		&& !"".equals(IfeiluPreference.getInstance(context).getCCISip(IfeiluPreference.getInstance(context).getCurrentUser())))
                    {
                    	
                    	builder.addButton("视频通话", 0, new View.OnClickListener()
                        {
                            
                            public void onClick(View v)
                            {
                                String sessionId = "";
                                // Calls the row's video_name text as is, while the direct path
                                // strips the domain from the number first.
                                sessionId = ((MyApplication) context.getApplicationContext()).getCCISIPSDK().call(cciSip, true);
                                
                                Intent mintent = new Intent(context, InComingVideoActivity.class);
                        		
                                mintent.putExtra("sessionId", sessionId + "");
                                mintent.putExtra("isIncomingPhone", false);
                                mintent.putExtra("callerDisplayName", cciSip);
                                mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(mintent);
                                builder.dismiss();
                            }
                        });
                    }
                    
                    // The closing button has a null listener. The dialog is then anchored to the
                    // bottom of the screen and shown.
                    builder.addButton(R.string.card_tel_dialog_btn2, 0, null)
                        .setDialogGravity(Gravity.BOTTOM, true, false)
                        .show();
                }
                else
                {
                    // Reached only when there is no ready SIP core, no stored CCISip value and no
                    // row video field.
                    PhoneUtil.dialPhone(context, phoneNumber);
                    
                }
            }
        }
        else
        {
            // Shown for an empty number after space removal, or for the literal text "null".
            Toast.makeText(context, "无可用号码", Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
    {
        // Positions the shared cursor at the row. If the position is out of range, the move fails
        // and the column read below throws.
        data.moveToPosition(pos);
        
        if (!isSearch)
        {
            final MyDialog.Builder builder = new MyDialog.Builder(context);
            // The ID is captured when the dialog is built, so a delete targets this row even if
            // the cursor moves before the button is pressed.
            final String callLogID = data.getString(data.getColumnIndex(Calls._ID));
            
            builder.setTitle(R.string.call_log_delete_dialog_title)
                .addButton(R.string.call_log_delete_dialog_btn1, 0, new View.OnClickListener()
                {
                    
                    public void onClick(View v)
                    {
                        // A non-zero count means success and zero means failure. Either way a
                        // toast is shown and the dialog closes.
                        if (ContactDao.getInstance().delCallLogByCallLogID(context, callLogID) != 0)
                        {
                            Toast.makeText(context, "删除通话记录成功！", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(context, "删除通话记录失败！", Toast.LENGTH_SHORT).show();
                        }
                        builder.dismiss();
                    }
                })
                
                .addButton(R.string.call_log_delete_dialog_btn2, 0, null)
                
                .show();
        }
        // Returns true even for search results, where nothing is shown, so a long press never also
        // triggers onItemClick.
        return true;
    }
}

/*
 * Static helpers that turn a phone number, email address or contact id into Android intents for
 * calling, texting, mailing and editing contacts, and that read a few device identifiers. The
 * bottom-sheet dialogs built with MyDialog.Builder route each button back into these helpers: an
 * ordinary call goes through dialPhone, which reads the current user's confirm-before-call setting
 * from IfeiluPreference and then either opens the dialer or calls callPhone. The network-call
 * button drives the LinphoneCore held by SipManager, and the video button drives the SDK held by
 * MyApplication. Every method needs a Context that can start activities, and none returns a result
 * from the launched screen.
 */
package com.bravozo.ifeilu.ifeilu.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.MyApplication;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.sip.InComingPhoneActivity;
import com.bravozo.ifeilu.ifeilu.activity.sip.InComingVideoActivity;
import com.bravozo.ifeilu.ifeilu.activity.sip.SipSettingsActivity;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;

import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtil {
    /**
     * 格式化手机号
     */
    public static String formatPhoneNum(String arg) {
        // The class matches any single non-digit character; replaceAll then removes the matching
        // characters, so "+86 138-0013-8000" becomes "8613800138000".
        String regEx="[^0-9]";
        Pattern p=Pattern.compile(regEx);
        // arg must not be null, because Pattern.matcher rejects a null sequence with a
        // NullPointerException.
        Matcher m=p.matcher(arg);
        // matches() tests the whole input against the one-character pattern, so any input longer
        // than one character goes on to the replacement.
        if(!m.matches())
            arg= m.replaceAll("").trim();
        return arg;
    }
    /**
     * 打电话
     */
    public static void callPhone(Context context, String phoneNum) {
        Intent it = new Intent();
        // ACTION_CALL places the call without showing the dialer first, so the app needs the
        // CALL_PHONE permission or startActivity throws a SecurityException.
        it.setAction(Intent.ACTION_CALL);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.setData(Uri.parse("tel:" + phoneNum));
        context.startActivity(it);

    }

    /**
     * 弹出拨号界面
     */
    public static void dialPhone(Context context, String phoneNum) {
        // The confirm setting is stored per user, so the current user is looked up first and used
        // as the key.
        IfeiluPreference mPreference = IfeiluPreference.getInstance(context);
        String phone = mPreference.getCurrentUser();
        boolean isConfirm = mPreference.getConfirmBeforeCall(phone);
        // With confirmation on, ACTION_DIAL only opens the dialer with the number filled in and
        // the user presses call; with it off, the call starts at once through callPhone.
        if (isConfirm) {
            Intent it = new Intent();
            it.setAction(Intent.ACTION_DIAL);
            it.addCategory(Intent.CATEGORY_DEFAULT);
            it.setData(Uri.parse("tel:" + phoneNum));
            context.startActivity(it);
        } else {
            callPhone(context, phoneNum);
        }
    }

    /**
     * 发送短信
     */
    public static void sendMessage(Context context, String phoneNum) {

        // The "smsto:" scheme with ACTION_SENDTO opens a messaging app's compose screen addressed
        // to phoneNum, with an empty body.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
                + phoneNum));
        context.startActivity(intent);
    }

    /**
     * 发送短信
     * @param phoneNum 号码
     * @param message 发送的文字
     */
    public static void sendMessage(Context context, String phoneNum,
                                   String message) {
        Uri uri = Uri.parse("smsto:" + phoneNum);
        // This overload uses ACTION_VIEW and passes the text through the "sms_body" extra, which
        // messaging apps read to prefill the body.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra("sms_body", message);
        context.startActivity(intent);
    }

    /**
     * 发送邮件
     * @param address 邮箱地址
     * @param subject 主题
     * @param content 内容
     */
    public static void sendEmail(Context context, String address, String subject,
                                 String content) {
        Intent email = new Intent(android.content.Intent.ACTION_SEND);
        // The "message/rfc822" type limits the chooser to apps that handle mail.
        email.setType("message/rfc822");
        email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, content);
        // EXTRA_EMAIL expects a String array of recipients, so the single address is wrapped in a
        // one-element array.
        email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address });

        context.startActivity(Intent.createChooser(email, "Sending mail..."));
    }

    /**
     * 选择普通电话、网络电话或视频通话
     */
    public static void showPhoneDialog(final Context context,
                                       final String phoneNum,final String cid, String isOpenfire, String name, String phone1,
                                       String routeKey,final String ccisip) {
        // One builder is shared by every button's listener, so each listener can dismiss the same
        // sheet after acting.
        final MyDialog.Builder builder = new MyDialog.Builder(context);
        System.out.println("println "+ccisip);
        // The video-call button is added only when ccisip is neither the text "null" nor empty and
        // the current user has a non-empty stored CCISip value; otherwise the else branch builds
        // the same sheet without it.
        if (!"null".equals(ccisip)&&!"".equals(ccisip) && !"".equals(IfeiluPreference.getInstance(context).getCCISip
                (IfeiluPreference.getInstance(context).getCurrentUser()))) {
            builder.setTitle(phoneNum)
                    .addButton("普通电话", 0,
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // 普通电话
                                    dialPhone(context, phoneNum);
                                    builder.dismiss();
                                }
                            }).addButton("网络电话", 0, new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // A network call needs a SipManager instance, its LinphoneCore and a default
                    // proxy config; if any is missing, the user is offered a route to
                    // SipSettingsActivity instead.
                    if(SipManager.getInstance() != null && SipManager.getInstance().mLc != null
                            && SipManager.getInstance().mLc.getDefaultProxyConfig() != null){

                        LinphoneCore lc = SipManager.getInstance().mLc;
                        String sipAddress = "sip:" + phoneNum;

                        // A bare number gets the default proxy's domain appended: with domain D,
                        // "1001" becomes "sip:1001@D", while an input that already holds "@" is
                        // sent as given.
                        if (!sipAddress.contains("@")) {
                            sipAddress += "@" + lc.getDefaultProxyConfig().getDomain();

                        }
                        try {
                            // Parameters start from the core's defaults, then video is switched
                            // off and low-bandwidth mode left off, so this is an audio-only call.
                            LinphoneCallParams params = lc.createDefaultCallParameters();
                            params.setVideoEnabled(false);
                            params.enableLowBandwidth(false);

                            // The invite is sent first, and the call screen opens only after it;
                            // if address creation or the invite throws, no screen opens and a
                            // failure toast is shown instead.
                            lc.inviteAddressWithParams(LinphoneCoreFactory.instance().createLinphoneAddress(sipAddress),params);
                            System.out.println(sipAddress);
                            Intent intent = new Intent(context,InComingPhoneActivity.class);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "网络电话拨打失败", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        // setCancelable(false) forces an explicit choice: OK opens the SIP
                        // settings screen, and Cancel just closes the alert.
                        new AlertDialog.Builder(context)
                                .setTitle("未设置网络电话账号")
                                .setMessage("未设置网络电话账号，马上就去设置？")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int whichButton){
                                        Intent intent = new Intent(context, SipSettingsActivity.class);
                                        context.startActivity(intent);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int whichButton){
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }


                    // The sheet is dismissed whichever path was taken, including after a failed
                    // invite.
                    builder.dismiss();

                }

            }).addButton("视频通话", 0, new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {
                        // A null SDK from MyApplication means video calling is not available for
                        // this user, so only an informational alert is shown.
                        if(((MyApplication)context.getApplicationContext()).getCCISIPSDK()==null){
                            new AlertDialog.Builder(context)
                                    .setMessage("您尚未开通视频功能, 如需开通请联系管理员")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                                        public void onClick(DialogInterface dialog, int whichButton){
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }else{
                            // The SDK call returns a session id that the video screen needs to
                            // attach to the call; appending "" turns it into a String extra
                            // whatever its type.
                            String sessionId = ((MyApplication)context.getApplicationContext()).getCCISIPSDK().call(ccisip, true);
                            Intent mintent = new Intent(context,InComingVideoActivity.class);
                            mintent.putExtra("sessionId", sessionId+"");
                            // isIncomingPhone false tells InComingVideoActivity that this is an
                            // outgoing call, and ccisip is shown as the other party's name.
                            mintent.putExtra("isIncomingPhone", false);
                            mintent.putExtra("callerDisplayName", ccisip);
                            // FLAG_ACTIVITY_NEW_TASK lets the activity start even when the context
                            // is not an Activity.
                            mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(mintent);
                        }
                    } catch (Exception e) {
                        // Exceptions here are only printed; the user sees no message, and the
                        // sheet is still dismissed below.
                        e.printStackTrace();
                    }

                    builder.dismiss();

                }

            }).addButton(R.string.card_phone_dialog_btn3, 0, null)
                    .setDialogGravity(Gravity.BOTTOM, true, false).show();
        }else{
            // This branch repeats the ordinary and network call buttons from the branch above; a
            // change to either button must be made in both places.
            builder.setTitle(phoneNum)
                    .addButton("普通电话", 0,
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // 普通电话
                                    dialPhone(context, phoneNum);
                                    builder.dismiss();
                                }
                            }).addButton("网络电话", 0, new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if(SipManager.getInstance() != null && SipManager.getInstance().mLc != null
                            && SipManager.getInstance().mLc.getDefaultProxyConfig() != null){

                        LinphoneCore lc = SipManager.getInstance().mLc;
                        String sipAddress = "sip:" + phoneNum;

                        if (!sipAddress.contains("@")) {
                            sipAddress += "@" + lc.getDefaultProxyConfig().getDomain();

                        }
                        try {
                            LinphoneCallParams params = lc.createDefaultCallParameters();
                            params.setVideoEnabled(false);
                            params.enableLowBandwidth(false);

                            lc.inviteAddressWithParams(LinphoneCoreFactory.instance().createLinphoneAddress(sipAddress),params);
                            System.out.println(sipAddress);
                            Intent intent = new Intent(context,InComingPhoneActivity.class);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "网络电话拨打失败", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        new AlertDialog.Builder(context)
                                .setTitle("未设置网络电话账号")
                                .setMessage("未设置网络电话账号，马上就去设置？")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int whichButton){
                                        Intent intent = new Intent(context, SipSettingsActivity.class);
                                        context.startActivity(intent);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int whichButton){
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }


                    builder.dismiss();

                }

            })
                    .addButton(R.string.card_phone_dialog_btn3, 0, null)
                    .setDialogGravity(Gravity.BOTTOM, true, false).show();
        }

    }

    /**
     * 选择拨打座机或取消
     */
    public static void showTelDialog(final Context context,
                                       final String telNum) {
        // The sheet has one action that calls dialPhone, so the confirm-before-call setting
        // decides between the dialer and a direct call; the second button passes a null listener.
        final MyDialog.Builder builder = new MyDialog.Builder(context);
        builder.setTitle(telNum).addButton(R.string.card_tel_dialog_btn1, 0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 普通电话
                dialPhone(context, telNum);
                builder.dismiss();
            }
        }).addButton(R.string.card_tel_dialog_btn2, 0, null).setDialogGravity(Gravity.BOTTOM, true, false)
                .show();

    }

    /**
     * 选择发送邮件或者取消
     */
    public static void showEmailDialog(final Context context, final String address) {

        final MyDialog.Builder builder = new MyDialog.Builder(context);

        // The address is shown in the title so the user can check it before the mail app opens.
        builder.setTitle("是否发送邮件到"+address+"?").addButton("确定", 0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 发送邮件
                sendEmail(context,address,"","");
                builder.dismiss();
            }

        }).addButton("取消", 0, null)
                .setDialogGravity(Gravity.BOTTOM, true, false).show();

    }


    /**
     * 跳转至现有联系人
     */
    public static void openContact(Context context,String contact_id) {
        // The contact id is appended as a path segment to the contacts content URI, and
        // ACTION_VIEW opens that contact's card.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                        contact_id));
        context.startActivity(intent);
    }

    /**
     * 保存到手机联系人，传入电话号码
     */
    public static void openAddContact(Context context,String phoneNum) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        // ACTION_INSERT with the contacts directory type opens a new-contact editor with the
        // number prefilled as a mobile number.
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNum);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        context.startActivity(intent);
    }

    /**
     * 添加到新建或现有联系人，传入电话号码
     */
    public static void openContactToAdd(Context context, String phoneNum) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        // ACTION_INSERT_OR_EDIT with the single-contact type lets the user either pick an existing
        // contact to add the number to or create a new one.
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNum);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        context.startActivity(intent);
    }

    /**
     * 保存到手机联系人，传入db里的字段
     * @param phone1 电话1
     * @param shortNum 短号
     * @param localNum  座机
     */
    public static void openAddToContact(Context context, String name,
                                        String phone1, String shortNum, String localNum, String email, String other,
                                        String companyName, String post) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // Each database field below except name and companyName is checked for both null and the
        // literal text "null", and either becomes "" so the editor does not show the word "null".
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        // 保存电话1
        intent.putExtra(ContactsContract.Intents.Insert.PHONE,
                (phone1 == null || "null".equals(phone1)) ? "" : phone1);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        // 保存短号
        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE,
                (shortNum == null || "null".equals(shortNum)) ? "" : shortNum);
        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        // 保存座机
        intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE,
                (localNum == null || "null".equals(localNum)) ? "" : localNum);
        intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        // 保存邮箱
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL,
                (email == null || "null".equals(email)) ? "" : email);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        intent.putExtra(ContactsContract.Intents.Insert.NOTES,
                (other == null || "null".equals(other)) ? "" : other);
        // companyName is passed without the null or "null" check that the other fields get.
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, companyName);
        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE,
                (post == null || "null".equals(post)) ? "" : post);
        context.startActivity(intent);
    }

    /**
     * 编辑联系人，传入联系人id
     */
    public static void openEditContact(Context context, String contact_id) {
        // ACTION_EDIT on the contact's URI opens the system editor for that existing contact,
        // which must already exist under contact_id.
        Intent intent = new Intent(Intent.ACTION_EDIT,
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                        contact_id));
        context.startActivity(intent);
    }


    /** 获取手机型号 */
    public static String getphonemodel() {
        String model = Build.MODEL;
        return model;
    }

    /** 获取手机系统版本 */
    public static String getsysversion() {
        String version = Build.VERSION.RELEASE;
        return version;
    }

    /** 获取手机唯一识别码 */
    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the READ_PHONE_STATE permission and can return null, which is passed
        // straight back to the caller.
        String devid = tm.getDeviceId();
        return devid;
    }

    /** 获取Mac地址 */
    public static String getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // The MAC address is read from the current Wi-Fi connection info; a null result is
        // replaced with "", so callers never get null from here.
        WifiInfo info = wifi.getConnectionInfo();
        String macadd = info.getMacAddress();
        if (macadd == null) {
            macadd = "";
        }
        return macadd;
    }
}

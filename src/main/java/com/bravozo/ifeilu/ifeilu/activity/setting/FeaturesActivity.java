/*
 * Shows three on/off switches for network calling, cloud video and incoming-call notices, each
 * tied to a flag in IfeiluPreference. Each switch is shown inverted: checked means the feature is
 * off. Unchecking a switch opens a non-cancelable confirm dialog, and the flag is written only
 * when the user answers; checking a switch turns the feature off at once. The network-calling and
 * cloud-video handlers also stop or start their SIP services after writing the flag. A declined
 * dialog writes the off flag and sets the switch back to checked, so the switch and the stored
 * flag stay in step.
 */
package com.bravozo.ifeilu.ifeilu.activity.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.service.CCISipService;
import com.bravozo.ifeilu.ifeilu.service.SipService;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.view.CheckSwitchButton;

/**
 * 功能设置
 */
public class FeaturesActivity extends FragmentActivity implements View.OnClickListener {
    //返回button
    private Button features_back_bt;
    // 云视频开关
    private CheckSwitchButton mycenCCI_sbtn;
    // 网络电话开关
    private CheckSwitchButton mycenVOIP_sbtn;
    // 来电通知开关
    private CheckSwitchButton mycenIsCallNotify_sbtn;
    // 首选项对象
    private IfeiluPreference mPreference;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_features);
        // The preference instance must exist before the switches are set up, since each initial
        // setCheck reads its state from it.
        mPreference = IfeiluPreference.getInstance(this);
        features_back_bt = (Button) findViewById(R.id.features_back_bt);
        features_back_bt.setOnClickListener(this);

        mycenVOIP_sbtn= (CheckSwitchButton) findViewById(R.id.mycenVOIP_sbtn);
        // Inverted mapping: a stored true (network calling on) gives an unchecked switch, and a
        // stored false gives setCheck(true).
        mycenVOIP_sbtn.setCheck(!mPreference.getIsOpenVOIP());
        mycenVOIP_sbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Here isChecked false means the user moved the switch to the on side; nothing is
                // stored until one of the dialog buttons is pressed.
                if (!isChecked) {
                    new AlertDialog.Builder(FeaturesActivity.this)
                            .setTitle("网络电话")
                            .setMessage("确认开启网络电话功能？")
                            .setPositiveButton(R.string.call_notify_sure_str,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The positive button stores the enabled flag and
                                            // stops SipService, whose onDestroy starts it again,
                                            // so it logs in with the flag now set.
                                            mPreference.putIsOpenVOIP(true);
                                            // The flag is written before the service is stopped,
                                            // so the stop happens with the new value already
                                            // saved.
                                            Intent sipIntent = new Intent(FeaturesActivity.this,
                                                    SipService.class);
                                            stopService(sipIntent);
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(R.string.call_notify_cancle_str,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mPreference.putIsOpenVOIP(false);
                                            // Return the switch to checked (off) so that it
                                            // matches the false flag just written.
                                            mycenVOIP_sbtn.setCheck(true);
                                            Intent sipIntent = new Intent(FeaturesActivity.this,
                                                    SipService.class);
                                            // Declining also stops SipService, with the flag now
                                            // false, in the same sequence as the confirm path.
                                            stopService(sipIntent);
                                            dialog.dismiss();
                                        }
                                    }).setCancelable(false).show();
                }
                else{
                    /**关闭voip*/
                    mPreference.putIsOpenVOIP(false);
                    // Switching off uses the same order as the dialog paths: write false first,
                    // then stop SipService.
                    Intent sipIntent = new Intent(FeaturesActivity.this, SipService.class);
                    stopService(sipIntent);
                }
            }

        });

        mycenCCI_sbtn = (CheckSwitchButton) findViewById(R.id.mycenCCI_sbtn);
        // Same inversion as the network-calling switch: a stored true for cloud video shows an
        // unchecked switch.
        mycenCCI_sbtn.setCheck(!mPreference.getIsOpenCCI());
        mycenCCI_sbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    /**vlan cci功能不开放android 6.0以上版本*/
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        new AlertDialog.Builder(FeaturesActivity.this)
                                .setTitle("无法开启")
                                .setMessage("该功能暂不支持Android 6.0 以上版本")
                                .setNegativeButton(R.string.call_notify_cancle_str,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // 关闭云视频
                                                mPreference.putIsOpenCCI(false);
                                                // The current user's stored CCI SIP value is cleared
                                                // to an empty string together with the off flag;
                                                // every cloud-video off path here does both.
                                                mPreference.putCCISip(mPreference.getCurrentUser(), "");
                                                // Put the switch back to checked (off), since the
                                                // feature stays disabled on this Android version.
                                                mycenCCI_sbtn.setCheck(true);
                                                Intent sipIntent = new Intent(FeaturesActivity.this,
                                                        CCISipService.class);
                                                stopService(sipIntent);
                                                dialog.dismiss();
                                            }
                                        }).setCancelable(false).show();
                    } else {
                        new AlertDialog.Builder(FeaturesActivity.this)
                                .setTitle("云视频")
                                .setMessage("确认开启云视频功能？")
                                .setPositiveButton(R.string.call_notify_sure_str,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // 开启云视频
                                                mPreference.putIsOpenCCI(true);
                                                Intent sipIntent = new Intent(FeaturesActivity.this,
                                                        CCISipService.class);
                                                // Unlike the network-calling switch, confirming here
                                                // starts CCISipService directly once the flag is
                                                // stored.
                                                startService(sipIntent);
                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(R.string.call_notify_cancle_str,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // 关闭云视频
                                                mPreference.putIsOpenCCI(false);
                                                mPreference.putCCISip(mPreference.getCurrentUser(), "");
                                                // A declined confirm restores the checked (off)
                                                // position to match the false flag written above.
                                                mycenCCI_sbtn.setCheck(true);
                                                Intent sipIntent = new Intent(FeaturesActivity.this,
                                                        CCISipService.class);
                                                stopService(sipIntent);
                                                dialog.dismiss();
                                            }
                                        }).setCancelable(false).show();
                    }
                } else {
                    /**关闭cci*/
                    mPreference.putIsOpenCCI(false);
                    // Switching off clears the per-user CCI SIP value, then stops CCISipService,
                    // the same steps as the dialog's cancel path.
                    mPreference.putCCISip(mPreference.getCurrentUser(), "");
                    Intent sipIntent = new Intent(FeaturesActivity.this, CCISipService.class);
                    stopService(sipIntent);
                }
            }

        });

        mycenIsCallNotify_sbtn= (CheckSwitchButton) findViewById(R.id.mycenIsCallNotify_sbtn);
        // Same inversion written as a ternary: a stored true for showing call notices gives
        // setCheck(false), an unchecked switch.
        mycenIsCallNotify_sbtn.setCheck(!mPreference.getShowCallNotify() ? true : false);
        mycenIsCallNotify_sbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    new AlertDialog.Builder(FeaturesActivity.this)
                            .setTitle(R.string.mycen_notify_str)
                            .setMessage(R.string.call_notify_msg_str)
                            .setPositiveButton(R.string.call_notify_sure_str,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // This switch only writes the preference; no service
                                            // is started or stopped for call notices.
                                            mPreference.putShowCallNotify(true);
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(R.string.call_notify_cancle_str,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mPreference.putShowCallNotify(false);
                                            // A declined confirm sets the switch back to checked
                                            // (off), consistent with the false flag just written.
                                            mycenIsCallNotify_sbtn.setCheck(true);
                                            dialog.dismiss();
                                        }
                                    }).setCancelable(false).show();
                }
                else {
                    /**关闭来电通知*/
                    mPreference.putShowCallNotify(false);
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled. It finishes the screen and then sets the slide-right
        // exit animation for the transition.
        switch (v.getId()) {
            case R.id.features_back_bt:
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;

            default:
                break;
        }
    }
}

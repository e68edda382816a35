/*
 * Runs a phone dialer screen where a twelve-key pad builds a number in dial_content_tv and each
 * change to that text reloads one list through loader id 0. With typed text, the loader searches
 * local phones and cards by those digits. With no text, it lists call logs filtered by the spinner
 * choice. The static fields mCurFilter, mode and count are shared between the fragment and the
 * static MyListLoader, which reads them on a background thread, so they must be set before the
 * loader is restarted. The call button chooses between a plain phone call, a SIP call through the
 * Linphone core, or a video call, depending on the input prefix and which SIP setups exist.
 */
package com.bravozo.ifeilu.ifeilu.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bravozo.ifeilu.ifeilu.MyApplication;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.activity.sip.InComingPhoneActivity;
import com.bravozo.ifeilu.ifeilu.activity.sip.InComingVideoActivity;
import com.bravozo.ifeilu.ifeilu.activity.sip.SipSettingsActivity;
import com.bravozo.ifeilu.ifeilu.activity.tag.TagActivity;
import com.bravozo.ifeilu.ifeilu.adapter.CallLogAdapter;
import com.bravozo.ifeilu.ifeilu.dao.ContactDao;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.listener.CallLogItemClickListener;
import com.bravozo.ifeilu.ifeilu.util.DensityUtil;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;
import com.bravozo.ifeilu.ifeilu.util.SipManager;
import com.bravozo.ifeilu.ifeilu.view.MyDialog;
import com.bravozo.ifeilu.ifeilu.view.SwipeMenu;
import com.bravozo.ifeilu.ifeilu.view.SwipeMenuCreator;
import com.bravozo.ifeilu.ifeilu.view.SwipeMenuItem;
import com.bravozo.ifeilu.ifeilu.view.SwipeMenuListView;
import com.umeng.analytics.MobclickAgent;

import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;

/**
 * Acts as the activity's keypad-toggle callback and as the loader callbacks that supply the list's
 * cursor.
 */
public class DialFragment extends Fragment implements
		MainActivity.OnToggleBtnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Spinner position read by MyListLoader when no number is typed: 0 means all logs, 1 missed, 2
	 * outgoing, 3 incoming. It is static so the static loader can read it.
	 */
	private static int mode = 0;

	/**
	 * Call-log type codes passed to getAllCallLogs. The loader picks one of them from mode.
	 */
	public static final String INCOMING_TYPE = "1";
	public static final String OUTGOING_TYPE = "2";
	public static final String MISSED_TYPE = "3";

	/**
	 * Current dialed text and the switch between the two list modes: empty means call logs,
	 * non-empty means a T9 and card search. It is written on the UI thread and read in
	 * loadInBackground.
	 */
	private static String mCurFilter = "";
	/**
	 * Row count of the local-phone cursor in the last search, written by the loader and handed to
	 * the adapter together with the merged cursor.
	 */
	private static int count = 0;

	private View view = null;

	private CallLogAdapter adapter;
	private EditText dial_allkey_et;
	private RelativeLayout dial_bottom, dial_loading;
	private RelativeLayout dial_key_Rl0, dial_key_Rl1, dial_key_Rl10,
			dial_key_Rl11, dial_key_Rl2, dial_key_Rl3, dial_key_Rl4,
			dial_key_Rl5, dial_key_Rl6, dial_key_Rl7, dial_key_Rl8,
			dial_key_Rl9;
	private SwipeMenuListView dial_records_lv;
	private TextView dial_ctrl_call;
	private ImageView dial_ctrl_backspace, dial;
	private ToggleButton dial_ctrl_tbt;
	private TextView tip_message_tv, tip_add_contact_tv, tip_addto_contact_tv,
			dial_content_tv, dial_ctrl_tv;
	private LinearLayout search;
	private Spinner dial_title;
	private SwipeMenuCreator creator;
	/**
	 * Delayed reset task started on every onResume except the first; onPause cancels it.
	 */
	private MyAsyncTask asyncTask;
	/**
	 * Latest text seen by MyTextWatcher; each debounce task compares the text it captured against
	 * this value.
	 */
	private String newString = "";
	private boolean isfirst = true;// 首次onResume时不重新加载
	/**
	 * Kept so the previous watcher can be removed before a new one is attached on the next long
	 * press of the # key.
	 */
	private TextWatcher allKeyWatcher;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in a field because initKeyBoard and MyTextWatcher look up child views through it
		// later.
		view = inflater.inflate(R.layout.fragment_dial, container, false);
		dial = (ImageView) view.findViewById(R.id.dial_iv);
		search = (LinearLayout) view.findViewById(R.id.search);
		dial_records_lv = (SwipeMenuListView) view
				.findViewById(R.id.dial_records_lv);
		dial_records_lv.setEmptyView(view.findViewById(android.R.id.empty));
		dial_content_tv = (TextView) view.findViewById(R.id.dial_content_tv);
		dial_title = (Spinner) view.findViewById(R.id.dial_title);
		dial_bottom = (RelativeLayout) view.findViewById(R.id.dial_bottom);
		tip_message_tv = (TextView) view.findViewById(R.id.tip_message_tv);
		tip_add_contact_tv = (TextView) view
				.findViewById(R.id.tip_add_contact_tv);
		tip_addto_contact_tv = (TextView) view
				.findViewById(R.id.tip_addto_contact_tv);
		// These controls come from the activity's layout, not the fragment's, so the activity's
		// content view must already contain them when this runs.
		dial_ctrl_tbt = (ToggleButton) getActivity().findViewById(
				R.id.dial_ctrl_tbt);
		dial_ctrl_tv = (TextView) getActivity().findViewById(R.id.dial_ctrl_tv);
		dial_ctrl_call = (TextView) getActivity().findViewById(
				R.id.dial_ctrl_call);
		dial_ctrl_backspace = (ImageView) getActivity().findViewById(
				R.id.dial_ctrl_backspace);
		dial_allkey_et = (EditText) view.findViewById(R.id.dial_allkey_et);
		dial_loading = (RelativeLayout) view.findViewById(R.id.dial_loading);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must follow onCreateView, because it looks up the keys through the inflated view.
		initKeyBoard();
		// Every change to the dialed number passes through this watcher, which is the only place
		// that copies typed text into mCurFilter.
		dial_content_tv.addTextChangedListener(new MyTextWatcher());
		ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter
				.createFromResource(getActivity(), R.array.selecttitle,
						R.layout.list_row);
		dial_title.setAdapter(arrayAdapter);

		// Resets static state that outlives a previous fragment instance; a leftover filter would
		// make the first load a search instead of a call-log list.
		asyncTask = null;
		mCurFilter = "";
		tip_message_tv.setOnClickListener(Myonclick);
		tip_add_contact_tv.setOnClickListener(Myonclick);
		tip_addto_contact_tv.setOnClickListener(Myonclick);

		// Starts with no cursor; the first cursor arrives in onLoadFinished.
		adapter = new CallLogAdapter(getActivity(), null, false, "");
		dial_records_lv.setAdapter(adapter);

		if (isAdded()) {
			getLoaderManager().initLoader(0, null, this);
		}
		dial_title.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// mode is set before the restart so the new load reads the new filter.
				mode = position;
				getLoaderManager().restartLoader(0, null, DialFragment.this);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		dial_ctrl_tbt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Shows or hides the keypad to match the toggle button.
				OnToggleBtnClick(isChecked);
			}
		});
		// 通话记录列表滑动收缩拨号键盘
		dial_records_lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll state change collapses a visible keypad. setChecked(false) keeps the
				// toggle in step with the hidden keypad.
				if (dial_bottom.isShown()) {
					OnToggleBtnClick(false);
					dial_ctrl_tbt.setChecked(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// Builds each row's swipe menu from its view type: type 1 gets save and delete, type 2
		// gets memo and delete, type 3 gets delete only, and any other type gets no menu. The item
		// order here gives the index values that onMenuItemClick switches on.
		creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				switch (menu.getViewType()) {
				case 1:
					SwipeMenuItem mListItemsave = new SwipeMenuItem(
							getActivity());
					mListItemsave.setBackground(R.color.gray_0);
					// Each button is 70 dp wide, converted to pixels for the current screen
					// density.
					mListItemsave.setWidth(DensityUtil.dip2px(getActivity(),
							70));
					mListItemsave.setTitle("保存");
					mListItemsave.setTitleSize(14);
					mListItemsave.setTitleColor(Color.WHITE);
					menu.addMenuItem(mListItemsave);
					SwipeMenuItem mListItemmdel = new SwipeMenuItem(
							getActivity());
					mListItemmdel.setBackground(R.color.red);
					mListItemmdel.setWidth(DensityUtil.dip2px(getActivity(),
							70));
					mListItemmdel.setTitle("删除");
					mListItemmdel.setTitleSize(14);
					mListItemmdel.setTitleColor(Color.WHITE);
					menu.addMenuItem(mListItemmdel);
					break;
				case 2:
					SwipeMenuItem mListItemtag = new SwipeMenuItem(
							getActivity());
					mListItemtag.setBackground(R.color.green_m);
					mListItemtag.setWidth(DensityUtil.dip2px(getActivity(), 70));
					mListItemtag.setTitle("备忘");
					mListItemtag.setTitleSize(14);
					mListItemtag.setTitleColor(Color.WHITE);
					menu.addMenuItem(mListItemtag);
					SwipeMenuItem mListItemdel = new SwipeMenuItem(
							getActivity());
					mListItemdel.setBackground(R.color.red);
					mListItemdel
							.setWidth(DensityUtil.dip2px(getActivity(), 70));
					mListItemdel.setTitle("删除");
					mListItemdel.setTitleSize(14);
					mListItemdel.setTitleColor(Color.WHITE);
					menu.addMenuItem(mListItemdel);
					break;
				case 3:
					SwipeMenuItem mItemdel = new SwipeMenuItem(getActivity());
					mItemdel.setBackground(R.color.red);
					mItemdel.setWidth(DensityUtil.dip2px(getActivity(), 70));
					mItemdel.setTitle("删除");
					mItemdel.setTitleSize(14);
					mItemdel.setTitleColor(Color.WHITE);
					menu.addMenuItem(mItemdel);
					break;
				default:
					break;
				}
			}
		};
		dial_records_lv.setMenuCreator(creator);
		dial_ctrl_backspace.setOnClickListener(Myonclick);
		dial_ctrl_backspace
				.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// Clears the whole number. Returning true consumes the press, so the
						// normal backspace click does not also fire.
						dial_content_tv.setText("");
						return true;
					}
				});

		dial_ctrl_call.setOnClickListener(Myonclick);
	}

	/**
	 * Shared click handler for the call button, backspace and the three tip actions.
	 */
	View.OnClickListener Myonclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dial_ctrl_call:
				//判断逻辑是默认配置的不为空或者之前配置过
				if ((SipManager.getInstance() != null && SipManager.getInstance().mLc != null && SipManager
						.getInstance().mLc.getDefaultProxyConfig() != null)|| !"".equals(IfeiluPreference.getInstance(getActivity()).getCCISip(IfeiluPreference.getInstance(getActivity()).getCurrentUser()))) {
					// Text that begins with "#" is placed directly as a SIP call, with the rest of
					// the text as the user part; for example "#1001" becomes "sip:1001@" followed
					// by the proxy's domain.
					if (mCurFilter.subSequence(0, 1).equals("#")) { // 拔打网络电话
						try {
							// The stored CCI value alone can lead here, so the Linphone proxy is
							// checked again; without it the user is offered the SIP settings
							// screen.
							if (SipManager.getInstance() != null && SipManager.getInstance().mLc != null && SipManager.getInstance().mLc.getDefaultProxyConfig() != null) {
								LinphoneCore lc = SipManager.getInstance().mLc;
								LinphoneCallParams params = lc
										.createDefaultCallParameters();
								params.setVideoEnabled(false);
								params.enableLowBandwidth(false);
								String sip = "sip:" + mCurFilter.substring(1);
								// Text that already holds "@" is used as a full SIP address, and
								// no domain is appended.
								if (!sip.contains("@")) {
									sip = sip
											+ "@"
											+ lc.getDefaultProxyConfig()
													.getDomain();
								}
								lc.inviteAddressWithParams(
										LinphoneCoreFactory.instance()
												.createLinphoneAddress(sip),
										params);

								Intent intent = new Intent(getActivity(),
										InComingPhoneActivity.class);
								// Opened right after the invite is sent.
								startActivity(intent);
							} else {
								new AlertDialog.Builder(getActivity())
										.setTitle("未设置网络电话账号")
										.setMessage("未设置网络电话账号，马上就去设置？")
										.setPositiveButton(
												android.R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														Intent intent = new Intent(
																getActivity(),
																SipSettingsActivity.class);
														getActivity()
																.startActivity(
																		intent);
													}
												})
										.setNegativeButton(
												android.R.string.cancel,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
													}
												}).setCancelable(false).show();
							}
						} catch (Exception e) {
							// Any failure while building the address or sending the invite only
							// logs the error and shows a toast.
							e.printStackTrace();
							Toast.makeText(getActivity(), "网络电话拨打失败",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						// Number without "#": a bottom dialog offers choices added in this order:
						// plain call always, network call only with a Linphone proxy, video
						// conference only with the SDK and a stored value, then a closing button.
						final MyDialog.Builder mbuilder = new MyDialog.Builder(
								getActivity());
						mbuilder.addButton("普通电话", 0, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								PhoneUtil.dialPhone(getActivity(), mCurFilter);
								mbuilder.dismiss();
							}
						});
						if (SipManager.getInstance() != null
								&& SipManager.getInstance().mLc != null
								&& SipManager.getInstance().mLc
										.getDefaultProxyConfig() != null) {
							mbuilder.addButton("网络电话", 0, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										LinphoneCore lc = SipManager
												.getInstance().mLc;
										LinphoneCallParams params = lc
												.createDefaultCallParameters();
										params.setVideoEnabled(false);
										params.enableLowBandwidth(false);
										// Here the whole text is the user part; for example
										// "13800" becomes "sip:13800@" followed by the proxy's
										// domain.
										String uri_default = "sip:" + mCurFilter;
										if (!uri_default.contains("@")) {
											uri_default = uri_default
													+ "@"
													+ lc.getDefaultProxyConfig()
															.getDomain();
										}
										lc.inviteAddressWithParams(
												LinphoneCoreFactory.instance()
														.createLinphoneAddress(
																uri_default),
												params);
										
										Intent intent = new Intent(getActivity(),
												InComingPhoneActivity.class);
										startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
										Toast.makeText(getActivity(), "网络电话拨打失败",
												Toast.LENGTH_SHORT).show();
									}
									// Dismisses the dialog whether or not the call succeeded.
									mbuilder.dismiss();
								}
							});
						}
						
						//判断条件：1，第三方sdk不为空，2，用户设置过
						if (((MyApplication)getActivity().getApplicationContext()).getCCISIPSDK() != null && !"".equals(IfeiluPreference.getInstance(getActivity()).getCCISip(IfeiluPreference.getInstance(getActivity()).getCurrentUser()))) {
							mbuilder.addButton("视频会议", 0, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										// call with true returns a session id, which is passed on
										// with isIncomingPhone false and the dialed text as the
										// display name.
										String sessionId = ((MyApplication)getActivity()
												.getApplicationContext())
												.getCCISIPSDK().call(
														mCurFilter,
														true);
										Intent mintent = new Intent(getActivity(), InComingVideoActivity.class);
										mintent.putExtra("sessionId", sessionId+"");
										mintent.putExtra("isIncomingPhone", false);
										mintent.putExtra("callerDisplayName", mCurFilter);
										// NEW_TASK is set on this intent so the video screen
										// starts in a new task.
										mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(mintent);
									} catch (Exception e) {
										e.printStackTrace();
									}
									mbuilder.dismiss();
								}
							});
						}
						// The last button has a null listener. The dialog is anchored to the
						// bottom of the screen.
						mbuilder.addButton(R.string.allcom_op_dialog_button4_str, 0, null)
								.setDialogGravity(Gravity.BOTTOM, true, false).show();
					}
				} else {
					// No SIP setup at all, so the number goes straight to the ordinary phone
					// dialer.
					PhoneUtil.dialPhone(getActivity(), mCurFilter);
				}

				break;
			case R.id.dial_ctrl_backspace: // 删除输入框中最后一个字符
				String dialString = "";
				if (dial_content_tv != null) {
					dialString = dial_content_tv.getText().toString();
				}
				// Drops the last character, so "123" becomes "12". Empty text is left unchanged.
				// The new text reloads the list through MyTextWatcher.
				if (dialString != null && !"".equals(dialString)
						&& dialString.length() > 0) {
					dial_content_tv.setText(dialString.substring(0,
							dialString.length() - 1));
				}
				break;
			case R.id.tip_message_tv:
				// The three tip actions each pass the current dialed text to PhoneUtil.
				PhoneUtil.sendMessage(getActivity(), dial_content_tv.getText()
						.toString());
				break;
			case R.id.tip_add_contact_tv:
				PhoneUtil.openAddContact(getActivity(), dial_content_tv
						.getText().toString());
				break;
			case R.id.tip_addto_contact_tv:
				PhoneUtil.openContactToAdd(getActivity(), dial_content_tv
						.getText().toString());
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void OnToggleBtnClick(boolean state) {
		// Guards against a call from the activity before onCreateView has set dial_bottom.
		if (dial_bottom != null) {
			// Shows the show or hide animation to match the new visibility.
			dial_bottom.setAnimation(AnimationUtils.loadAnimation(
					getActivity().getBaseContext(), state ? R.anim.dialer_show
							: R.anim.dialer_hide));
			dial_bottom.setVisibility(state ? RelativeLayout.VISIBLE
					: RelativeLayout.GONE);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A fresh loader on every restart; it reads the static filter fields when it runs, not
		// when it is created.
		return new MyListLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {

		// Closes the cursor from the previous load before the new one replaces it in the adapter.
		if (adapter.getCursor() != null) {
			adapter.getCursor().close();
		}
		// Search mode shows the search header and passes count so the adapter receives the size of
		// the local-phone part of the merged cursor.
		if (!"".equals(mCurFilter)) {
			search.setVisibility(View.VISIBLE);
			dial.setVisibility(View.GONE);
			adapter.swapCursor(data, Boolean.valueOf(true), count, mCurFilter);

			// Rebuilt on every load because the listener holds the cursor of this load.
			CallLogItemClickListener callLogItemClickListener = new CallLogItemClickListener(
					getActivity(), data, true, data.getCount());
			dial_records_lv.setOnItemClickListener(callLogItemClickListener);
		} else {
			search.setVisibility(View.GONE);
			dial.setVisibility(View.VISIBLE);
			adapter.swapCursor(data, Boolean.valueOf(false), 0, mCurFilter);
			CallLogItemClickListener callLogItemClickListener = new CallLogItemClickListener(
					getActivity(), data, false, 0);
			dial_records_lv.setOnItemClickListener(callLogItemClickListener);
			// dial side sliding menu
			dial_records_lv
					.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
						@Override
						public void onMenuItemClick(final int position,
								SwipeMenu menu, final int index) {
							data.moveToPosition(position);
							final String number = data.getString(data
									.getColumnIndex("number"));
							String name = data.getString(data
									.getColumnIndex("name"));
							final String id = data.getString(data
									.getColumnIndex("id"));
							Cursor c = null;

							// menu.getViewType() matches the types set in the swipe menu creator,
							// and index is the button's position within that menu.
							switch (menu.getViewType()) {
							case 1:

								switch (index) {
								case 0:
									// The save button opens the add-contact screen with the row's
									// number.
									PhoneUtil.openAddContact(getActivity(),
											number);
									break;
								case 1:
									new AlertDialog.Builder(getActivity())
											.setTitle(
													"确定删除该条通话记录")
											.setPositiveButton(
													R.string.dial_delete_all_dialog_btn1_str,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface arg0,
																int arg1) {
															// Deletes through ContactDao first. Only a non-zero
															// result also removes the row from the app database
															// and reloads the list; zero shows a failure toast.
															int ret = ContactDao
																	.getInstance()
																	.delCallLogByCallLogID(
																			getActivity(),
																			id);
															if (ret != 0) {
																DataBaseDataManager
																		.getInstance(
																				getActivity())
																		.delCallLogByID(
																				id);
																Toast.makeText(
																		getActivity(),
																		"删除通话记录成功！",
																		Toast.LENGTH_SHORT)
																		.show();
																getLoaderManager()
																		.restartLoader(
																				0,
																				null,
																				DialFragment.this);
															} else {
																Toast.makeText(
																		getActivity(),
																		"删除通话记录失败！",
																		Toast.LENGTH_SHORT)
																		.show();
															}
														}
													})
											.setNegativeButton(
													R.string.dial_delete_all_dialog_btn2_str,
													null).show();
									break;
								default:
									break;
								}
								break;
							case 2:

								switch (index) {
								case 0:
									// For a memo on a row with no name, the name comes from a card
									// matching the number, or falls back to the number itself. The
									// lookup cursor is closed in both cases.
									if (name == null || "".equals(name)) {
										c = DataBaseDataManager.getInstance(
												getActivity())
												.getCardByphoneNum(number);
										if (c.moveToFirst()) {
											name = c.getString(c
													.getColumnIndex("name"));
										} else {
											name = number;
										}
										c.close();
									}
									Intent iTag = new Intent(getActivity(),
											TagActivity.class);
									iTag.putExtra("markphone", number);
									iTag.putExtra("markedName", name);
									startActivity(iTag);
									break;
								case 1:
									new AlertDialog.Builder(getActivity())
											.setTitle(
													"确定删除该条通话记录")
											.setPositiveButton(
													R.string.dial_delete_all_dialog_btn1_str,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface arg0,
																int arg1) {
															int ret = ContactDao
																	.getInstance()
																	.delCallLogByCallLogID(
																			getActivity(),
																			id);
															if (ret != 0) {
																DataBaseDataManager
																		.getInstance(
																				getActivity())
																		.delCallLogByID(
																				id);
																Toast.makeText(
																		getActivity(),
																		"删除通话记录成功！",
																		Toast.LENGTH_SHORT)
																		.show();
																getLoaderManager()
																		.restartLoader(
																				0,
																				null,
																				DialFragment.this);
															} else {
																Toast.makeText(
																		getActivity(),
																		"删除通话记录失败！",
																		Toast.LENGTH_SHORT)
																		.show();
															}
														}
													})
											.setNegativeButton(
													R.string.dial_delete_all_dialog_btn2_str,
													null).show();
									break;
								default:
									break;
								}

								break;
							case 3:

								switch (index) {
								case 0:
									// Rows of type 3 have delete as their only button, so index 0
									// here opens the same delete confirmation.
									new AlertDialog.Builder(getActivity())
											.setTitle(
													"确定删除该条通话记录")
											.setPositiveButton(
													R.string.dial_delete_all_dialog_btn1_str,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface arg0,
																int arg1) {
															int ret = ContactDao
																	.getInstance()
																	.delCallLogByCallLogID(
																			getActivity(),
																			id);
															if (ret != 0) {
																/** 更新数据库 */
																DataBaseDataManager
																		.getInstance(
																				getActivity())
																		.delCallLogByID(
																				id);
																Toast.makeText(
																		getActivity(),
																		"删除通话记录成功！",
																		Toast.LENGTH_SHORT)
																		.show();
																getLoaderManager()
																		.restartLoader(
																				0,
																				null,
																				DialFragment.this);
															} else {
																Toast.makeText(
																		getActivity(),
																		"删除通话记录失败！",
																		Toast.LENGTH_SHORT)
																		.show();
															}
														}
													})
											.setNegativeButton(
													R.string.dial_delete_all_dialog_btn2_str,
													null).show();
									break;
								default:
									break;
								}

							default:
								break;
							}

						}
					});
		}
		// Hides the loading overlay once any load has finished, in either mode.
		dial_loading.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops and closes the adapter's cursor when the loader is reset.
		Cursor old = adapter.getCursor();
		// Clears the adapter before closing, so the list never holds a closed cursor.
		adapter.swapCursor(null);
		if (old != null) {
			old.close();
		}
	}

	/***
	 * 说明：初始化键盘
	 * **/
	private void initKeyBoard() {
		// 初始化键盘按钮
		dial_key_Rl1 = (RelativeLayout) view.findViewById(R.id.dial_key_Rl1);
		dial_key_Rl2 = (RelativeLayout) view.findViewById(R.id.dial_key_Rl2);
		dial_key_Rl3 = (RelativeLayout) view.findViewById(R.id.dial_key_Rl3);
		dial_key_Rl4 = (RelativeLayout) view.findViewById(R.id.dial_key_Rl4);
		dial_key_Rl5 = (RelativeLayout) view.findViewById(R.id.dial_key_Rl5);
		dial_key_Rl6 = (RelativeLayout) view.findViewById(R.id.dial_key_Rl6);
		dial_key_Rl7 = (RelativeLayout) view.findViewById(R.id.dial_key_Rl7);
		dial_key_Rl8 = (RelativeLayout) view.findViewById(R.id.dial_key_Rl8);
		dial_key_Rl9 = (RelativeLayout) view.findViewById(R.id.dial_key_Rl9);
		dial_key_Rl0 = (RelativeLayout) view.findViewById(R.id.dial_key_Rl0);
		dial_key_Rl10 = (RelativeLayout) view.findViewById(R.id.dial_key_Rl10);
		dial_key_Rl11 = (RelativeLayout) view.findViewById(R.id.dial_key_Rl11);

		// 设置按钮监听
		dial_key_Rl1.setOnClickListener(keyListener);
		dial_key_Rl2.setOnClickListener(keyListener);
		dial_key_Rl3.setOnClickListener(keyListener);
		dial_key_Rl4.setOnClickListener(keyListener);
		dial_key_Rl5.setOnClickListener(keyListener);
		dial_key_Rl6.setOnClickListener(keyListener);
		dial_key_Rl7.setOnClickListener(keyListener);
		dial_key_Rl8.setOnClickListener(keyListener);
		dial_key_Rl9.setOnClickListener(keyListener);
		dial_key_Rl0.setOnClickListener(keyListener);
		dial_key_Rl10.setOnClickListener(keyListener);
		dial_key_Rl11.setOnClickListener(keyListener);

		// 设置长按键监听
		dial_key_Rl0.setOnLongClickListener(keylongListener);
		dial_key_Rl10.setOnLongClickListener(keylongListener);
		dial_key_Rl11.setOnLongClickListener(keylongListener);
	}

	/**
	 * 说明：键盘响应动作
	 * **/
	private View.OnClickListener keyListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each key appends one character: digits for keys 0 to 9, "*" for Rl10 and "#" for
			// Rl11.
			switch (v.getId()) {
			case R.id.dial_key_Rl1:
				insertText("1");
				break;
			case R.id.dial_key_Rl2:
				insertText("2");
				break;
			case R.id.dial_key_Rl3:
				insertText("3");
				break;
			case R.id.dial_key_Rl4:
				insertText("4");
				break;
			case R.id.dial_key_Rl5:
				insertText("5");
				break;
			case R.id.dial_key_Rl6:
				insertText("6");
				break;
			case R.id.dial_key_Rl7:
				insertText("7");
				break;
			case R.id.dial_key_Rl8:
				insertText("8");
				break;
			case R.id.dial_key_Rl9:
				insertText("9");
				break;
			case R.id.dial_key_Rl10:
				insertText("*");
				break;
			case R.id.dial_key_Rl0:
				insertText("0");
				break;
			case R.id.dial_key_Rl11:
				insertText("#");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 说明：键盘长按动作
	 * **/
	private View.OnLongClickListener keylongListener = new View.OnLongClickListener() {
		@SuppressLint("InflateParams")
		@Override
		public boolean onLongClick(View v) {
			// Long presses return true, which consumes the press, so the key's normal character is
			// not appended as well. For example, holding 0 gives "+" and not "0+".
			switch (v.getId()) {
			case R.id.dial_key_Rl10:
				// Holding the * key opens add-contact with the current number.
				PhoneUtil.openAddContact(getActivity(), dial_content_tv
						.getText().toString());
				break;
			case R.id.dial_key_Rl0:
				insertText("+");
				break;
			case R.id.dial_key_Rl11:
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Toggles the soft keyboard so the user can type into the full-keyboard edit text.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				dial_allkey_et.setFocusable(true);
				dial_allkey_et.setFocusableInTouchMode(true);
				dial_allkey_et.requestFocus();
				// Any watcher from an earlier long press is still attached at this point, so
				// clearing the field also empties the dialed number; the old watcher is removed
				// only after this.
				dial_allkey_et.setText("");
				if (allKeyWatcher != null) {
					dial_allkey_et.removeTextChangedListener(allKeyWatcher);
				}
				allKeyWatcher = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Copies the full-keyboard text over the dialed number, which reloads the
						// list through MyTextWatcher.
						dial_content_tv.setText(s.toString());
					}
				};
				dial_allkey_et.addTextChangedListener(allKeyWatcher);
				break;
			default:
				break;
			}
			return true;
		}
	};

	/**
	 * Position 9 opens add-contact, position 10 appends "+", and position 11 sends a message with
	 * the current text. Every long press is consumed, even at other positions.
	 */
	public AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (position == 10) {
				insertText("+");
			} else if (position == 9) {
				PhoneUtil.openAddContact(getActivity(), dial_content_tv
						.getText().toString());
			} else if (position == 11) {
				PhoneUtil.sendMessage(getActivity(), dial_content_tv.getText()
						.toString());
			}
			return true;
		}
	};

	public void insertText(CharSequence c) {
		// Always appends at the end of the text, never at a cursor position, and ignores null. The
		// change goes through MyTextWatcher.
		if (c != null) {
			dial_content_tv.setText(dial_content_tv.getText().toString()
					+ c);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first resume is skipped. Each later resume clears the number after 300 ms and
		// reloads, so coming back to the screen starts with empty input.
		if (!isfirst) {
			asyncTask = new MyAsyncTask();
			asyncTask.execute("");
		}
		isfirst = false;
		MobclickAgent.onPageStart("拨号"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("拨号");
		// cancel(true) interrupts the task's sleep. By the AsyncTask contract, a cancelled task
		// does not run onPostExecute, so the number is not cleared after the screen is left.
		if (asyncTask != null
				&& asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			asyncTask.cancel(true); // 退出界面时取消
		}
	}

	/**
	 * Keeps mCurFilter and the controls in step with the dialed text, and debounces list reloads.
	 */
	private class MyTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			newString = s.toString();
			// Acts only when the text really differs from mCurFilter, so setting the same text
			// again neither toggles views nor reloads.
			if (!mCurFilter.equals(newString)) {
				mCurFilter = newString;
				// Non-empty text hides the spinner and shows the number, call and backspace
				// controls. Empty text reverses this and brings the call-log view back.
				if (newString != null && !"".equals(newString)) {
					view.findViewById(R.id.dial_title).setVisibility(View.GONE);
					dial_content_tv.setVisibility(View.VISIBLE);
					dial_ctrl_call.setVisibility(View.VISIBLE);
					dial_ctrl_tv.setVisibility(View.GONE);
					dial_ctrl_backspace.setVisibility(View.VISIBLE);

				} else {
					dial_content_tv.setVisibility(View.GONE);
					view.findViewById(R.id.dial_title)
							.setVisibility(View.VISIBLE);
					dial_ctrl_call.setVisibility(View.GONE);
					dial_ctrl_tv.setVisibility(View.VISIBLE);
					dial_ctrl_backspace.setVisibility(View.GONE);
				}
				// Debounce: each change starts a task that waits 200 ms and then reloads only if
				// the text it captured is still the latest. Typing "1" then "12" within 200 ms
				// gives one reload, for "12".
				new AsyncTask<String, String, String>() {

					@Override
					protected String doInBackground(String... params) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return params[0];
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						if (!result.equals(newString)) {
							// 输入已变化，由后续任务重新加载
						} else {
							// The fragment may have been detached during the delay, and
							// getLoaderManager needs it attached.
							if (isAdded()) {
								getLoaderManager().restartLoader(0, null,
										DialFragment.this);
							}
						}
					}
				}.execute(newString);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Clears the number after a 300 ms delay and reloads the list; started from onResume.
	 */
	private class MyAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Skips the reset if the fragment was detached or lost its view during the delay.
			if (isAdded() && getView() != null) {
				// Clearing non-empty text also resets mCurFilter through MyTextWatcher. The
				// explicit restart covers text that was already empty, which the watcher ignores.
				dial_content_tv.setText("");
				getLoaderManager().restartLoader(0, null, DialFragment.this);
			}
		}
	}

	/**
	 * Static, so it keeps no reference to the fragment; it gets its query inputs only from the
	 * shared static fields.
	 */
	public static class MyListLoader extends AsyncTaskLoader<Cursor> {
		private DataBaseDataManager dataBaseDataManager;
		private Context context;

		public MyListLoader(Context context) {
			super(context);
			// The context is kept because the card search needs the current user from preferences.
			dataBaseDataManager = DataBaseDataManager.getInstance(context);
			this.context = context;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// No result is cached, so every start runs a fresh query.
			forceLoad();
		}

		@Override
		public void onCanceled(Cursor data) {
			// A result delivered after cancellation is closed here, since no one else will take
			// it.
			if (data != null && !data.isClosed()) {
				data.close();
			}
		}

		@Override
		public Cursor loadInBackground() {
			String type = null;
			Cursor cursor = null;
			// Search mode merges two cursors, local phones first and then cards; count records
			// where the first part ends.
			if (!"".equals(mCurFilter)) {
				Cursor[] cursors = new Cursor[2];
				cursors[0] = dataBaseDataManager
						.getSearchLocalPhoneByT9(mCurFilter);
				count = cursors[0].getCount();
				cursors[1] = dataBaseDataManager.getSearchCard(mCurFilter,
						IfeiluPreference.getInstance(context).getCurrentUser());
				cursor = new MergeCursor(cursors);
			} else {
				// Maps the spinner position to a type code. Position 0, or any unknown position,
				// leaves type null, which is passed to getAllCallLogs unchanged.
				switch (mode) {
				case 0:
					type = null;
					break;
				case 1:
					type = MISSED_TYPE;
					break;
				case 2:
					type = OUTGOING_TYPE;
					break;
				case 3:
					type = INCOMING_TYPE;
					break;
				default:
					break;
				}
				cursor = dataBaseDataManager.getAllCallLogs(type);
			}
			return cursor;
		}
	}
}

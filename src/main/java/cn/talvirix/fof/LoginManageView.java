/*
 * Manages how the user unlocks the app. It lists four rows (check mode, keyboard password, pattern
 * password, safe number) built from one SharedPreferences file, and each tap opens a setup screen
 * or a dialog that writes back to that file. The "state" extra sets start_way. When start_way is
 * 1, the back key is swallowed and setup screens are started for a result, so the user stays here
 * until a child returns RESULT_OK. That result opens MainView and closes this screen. Every saved
 * change is followed by refreshListItems, so the row descriptions match what was stored.
 */
package cn.talvirix.fof;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.data.Class_Relative;
import cn.talvirix.fof.login.Log_PicPwd;
import cn.talvirix.fof.login.Log_SetKbpwd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 登录方式管理界面
 * 
 * 
 */
public class LoginManageView extends Activity implements
		AdapterView.OnItemClickListener {

	ListView itemlist = null;
	List<Map<String, Object>> list;
	/**
	 * Keys into the settings file come from Class_Relative.XmlTag, so every screen that uses the
	 * file reads and writes the same names.
	 */
	private String SETTING = Class_Relative.XmlTag.SETTING.getDesc();
	private String PASSWORD = Class_Relative.XmlTag.KB_PWD.getDesc();
	private String CHECK_MODE = Class_Relative.XmlTag.CHECK_MODE.getDesc();
	private String PIC_PWD = Class_Relative.XmlTag.PIC_PWD.getDesc();
	private String SAFE_NUMBER = Class_Relative.XmlTag.SAFE_NUMBER.getDesc();
	String[] check_mode = null;
	/**
	 * Chosen check mode: 0 is the keyboard password, 1 is the pattern password, and -1 means none
	 * is stored when read in onItemClick.
	 */
	private int current_mode;
	/**
	 * Kept as a field so the dialog button listeners, which run after onItemClick has returned,
	 * can read the number typed into the dialog.
	 */
	private EditText edit;
	private String safeNumber;

	private int start_way = 0;// 启动方式：0 正常启动，1 设置完成后进入主界面

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_loginmanage);
		try {
			// A missing extra gives 0, so a launch without "state" behaves as a normal start.
			start_way = getIntent().getIntExtra("state", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setContentView(R.layout.loginmanageview);
		itemlist = (ListView) findViewById(R.id.loginmanage_itemlist);
		check_mode = new String[] {
				getString(R.string.loginmanageview_checkmode_kbpwd),
				getString(R.string.loginmanageview_checkmode_picpwd) };
		refreshListItems();
	}

	/**
	 * 禁用back
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// True only for the back key while start_way is 1; every other key, and every key on a
		// normal start, goes to default handling.
		boolean handled = keyCode == KeyEvent.KEYCODE_BACK
				& start_way == 1;

		if (handled) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 返回本界面更新listbox
	 */
	@Override
	public void onResume() {
		// Rebuilds the rows on return, so changes made in child setup screens appear here.
		refreshListItems();
		super.onResume();
	}

	/**
	 * 退出程序保存设置
	 */
	@Override
	public void onDestroy() {
		Class_FileHelper.exportSP(this);
		super.onDestroy();
	}

	/**
	 * 刷新视图
	 */
	private void refreshListItems() {
		list = buildListForSimpleAdapter();
		// The keys "name", "desc" and "img" must match those put by buildListForSimpleAdapter;
		// they map in order to the three views in each row.
		SimpleAdapter adapter = new SimpleAdapter(this, list,
				R.layout.loginmanageview_list, new String[] { "name", "desc",
						"img" }, new int[] { R.id.loginmanageview_list_name,
						R.id.loginmanageview_list_desc,
						R.id.loginmanageview_list_img });
		itemlist.setAdapter(adapter);
		itemlist.setOnItemClickListener(this);
	}

	/***
	 * 数据填充
	 * 
	 * @return
	 */
	private List<Map<String, Object>> buildListForSimpleAdapter() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(3);
		Map<String, Object> map;

		map = new HashMap<String, Object>();
		map.put("name", getString(R.string.loginmanageview_choose_checkmode));
		SharedPreferences settings = getSharedPreferences(SETTING, Context.MODE_PRIVATE);
		// A missing CHECK_MODE defaults to 2, which matches neither 0 nor 1, so the row reads "not
		// set". For example, a stored 1 shows the pattern password text.
		if (settings.getInt(CHECK_MODE, 2) == 0) {
			map.put("desc",
					getString(R.string.loginmanageview_choosed_kbpwd));
		} else if (settings.getInt(CHECK_MODE, 2) == 1) {
			map.put("desc",
					getString(R.string.loginmanageview_choosed_picpwd));
		} else {
			map.put("desc", getString(R.string.loginmanageview_not_set));
		}
		map.put("img", R.drawable.loginmanage_list_logtype);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("name", getString(R.string.loginmanageview_set_kbpwd));
		map.put("desc", getString(R.string.loginmanageview_set_kbpwd_desc));
		map.put("img", R.drawable.loginmanage_list_kbpwd);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("name", getString(R.string.loginmanageview_set_picpwd));
		map.put("desc", getString(R.string.loginmanageview_set_picpwd_desc));
		map.put("img", R.drawable.loginmanage_list_picpwd);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("name", getString(R.string.loginmanageview_safenumber));
		// Until a number is saved, the row shows the tip string in place of a number.
		String number = settings.getString(SAFE_NUMBER,
				getString(R.string.loginmanageview_safenumber_tip));
		map.put("desc", number);
		map.put("img", R.drawable.loginmanage_list_safenumber);
		list.add(map);

		return list;
	}

	/***
	 * item选择监听
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Intent intent = new Intent();
		// Positions follow the row order built in buildListForSimpleAdapter: 0 check mode, 1
		// keyboard password, 2 pattern password, 3 safe number. Reordering the rows there requires
		// changing these cases.
		switch (position) {
		case 0:// 选择登录方式
			SharedPreferences settings = getSharedPreferences(
					Class_Relative.XmlTag.SETTING.getDesc(), Context.MODE_PRIVATE);
			// The default -1 makes the single-choice dialog open with no item checked.
			current_mode = settings.getInt(CHECK_MODE, -1);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.loginmanageview_choose_checkmode)
					.setSingleChoiceItems(check_mode, current_mode,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int pos) {
									SharedPreferences settings = getSharedPreferences(
											SETTING, Context.MODE_PRIVATE);
									current_mode = pos;// 选择按键位置
									String KbPwd = settings
											.getString(PASSWORD, null);
									String PicPwd = settings
											.getString(PIC_PWD, null);
									// Picking a mode whose password is not yet stored saves
									// nothing. It opens the matching setup screen and leaves the
									// dialog open, so this dialog only ever saves a mode whose
									// password already exists.
									if (current_mode == 0 && KbPwd == null) {// 选择了未设置的密码模式
										Toast.makeText(
												LoginManageView.this,
												R.string.loginmanageview_set_kbpwd,
												Toast.LENGTH_LONG).show();
										Intent intent = new Intent(
												LoginManageView.this,
												Log_SetKbpwd.class);
										// With start_way 1 the result is awaited, so
										// onActivityResult can move on to MainView once setup
										// finishes.
										if (start_way == 1)
											startActivityForResult(intent, 1);
										else
											startActivity(intent);// 跳转到设置界面
									} else if (current_mode == 1
											&& PicPwd == null) {
										Toast.makeText(
												LoginManageView.this,
												R.string.loginmanageview_set_picpwd,
												Toast.LENGTH_LONG).show();
										Intent intent = new Intent(
												LoginManageView.this,
												Log_PicPwd.class);
										// Passes state 1 to the pattern screen, the same value the
										// row-2 launch below sends.
										intent.putExtra("state", 1);
										if (start_way == 1)
											startActivityForResult(intent, 1);
										else
											startActivity(intent);// 跳转到设置界面
									} else {// 选择的是已经设置的密码模式
										// commit writes synchronously before the list is rebuilt,
										// so refreshListItems reads the newly chosen mode.
										settings.edit()
												.putInt(CHECK_MODE,
														current_mode).commit();
										dialog.dismiss();
										refreshListItems();
									}
								}
							});
			AlertDialog ad = builder.create();
			ad.show();
			break;
		case 1:// 设置键盘密码
			intent.setClass(LoginManageView.this, Log_SetKbpwd.class);
			// Always started for a result, so a RESULT_OK from the setup screen sends the user to
			// MainView even on a normal start.
			startActivityForResult(intent, 1);
			break;
		case 2:// 图案密码
			intent.setClass(LoginManageView.this, Log_PicPwd.class);
			intent.putExtra("state", 1);
			startActivityForResult(intent, 1);
			break;
		case 3:// 设置安全号码
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			LinearLayout layout = (LinearLayout) ((LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.dialogview, null);
			dialog.setView(layout);
			dialog.setTitle(R.string.loginmanageview_safenumber);
			edit = (EditText) layout.findViewById(R.id.dialogview_set_email);
			// Number-only input, so the stored safe number holds digits.
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			SharedPreferences set = getSharedPreferences(SETTING, Context.MODE_PRIVATE);
			edit.setText(set.getString(SAFE_NUMBER, ""));
			dialog.setPositiveButton(getString(R.string.global_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Saves whatever is typed, including an empty string. An empty string
							// then shows as an empty description instead of the tip.
							safeNumber = edit.getText().toString();
							SharedPreferences settings = getSharedPreferences(
									SETTING, Context.MODE_PRIVATE);
							settings.edit().putString(SAFE_NUMBER, safeNumber)
									.commit();
							refreshListItems();
						}
					});

			dialog.setNegativeButton(getString(R.string.global_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			dialog.setNeutralButton(R.string.loginmanageview_sendSMS_to_tell,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reads the current text without saving it, so sending uses the typed
							// number even if OK is never pressed.
							safeNumber = edit.getText().toString();
							// With no number typed there is nowhere to send to; the tip asks for one.
							if (safeNumber.equals("")) {
								Toast.makeText(LoginManageView.this,
										R.string.loginmanageview_safenumber_tip,
										Toast.LENGTH_SHORT).show();
								return;
							}
							// 确认后向安全号码发送短信
							new AlertDialog.Builder(LoginManageView.this)
									.setIcon(R.drawable.warning)
									.setTitle(R.string.loginmanageview_sure_to_send)
									.setMessage(
											getString(R.string.loginmanageview_sure_to_send_to)
													+ safeNumber)
									.setNegativeButton(R.string.global_cancel,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											})
									.setPositiveButton(R.string.global_ok,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// The message goes out as two parts taken from
													// resources; sendMultipartTextMessage expects one
													// PendingIntent per part, hence two list entries.
													ArrayList<String> toSend = new ArrayList<String>();
													toSend.add(getString(R.string.loginmanageview_sms_content_part1));
													toSend.add(getString(R.string.loginmanageview_sms_content_part2));
													ArrayList<PendingIntent> dummyEvent = new ArrayList<PendingIntent>();
													// Each part gets a broadcast PendingIntent for the
													// same action, and the same list is passed for both
													// the sent and the delivery callbacks.
													dummyEvent
															.add(PendingIntent
																	.getBroadcast(
																			LoginManageView.this,
																			0,
																			new Intent(
																					"cn.fof.smsSend"),
																			0));
													dummyEvent
															.add(PendingIntent
																	.getBroadcast(
																			LoginManageView.this,
																			0,
																			new Intent(
																					"cn.fof.smsSend"),
																			0));

													SmsManager.getDefault()
															.sendMultipartTextMessage(
																	safeNumber,
																	null,
																	toSend,
																	dummyEvent,
																	dummyEvent);
												}
											}).show();

						}
					});
			dialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * 监听子activity
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with requestCode 1 acts; cancelled or other results leave this screen
		// open.
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == 1) {
				Intent i = new Intent(this, MainView.class);
				startActivity(i);
				// finish removes this screen from the back stack, so pressing back in MainView
				// does not return here.
				finish();
			}
			break;
		default:
			break;
		}
	}

}

/*
 * Keyboard-password gate: the typed text is compared with the password saved in the settings
 * preferences. A match unlocks the locked apps, logs the login and opens the main view, closing
 * this screen. A mismatch shows a retry toast and clears the field. The Back key is consumed. The
 * static findPwd is shared with the pattern screen: it asks for a number and, only when that
 * number equals the saved safety number, texts the tip and the password to it as a two-part SMS.
 */
package cn.talvirix.fof.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvirix.fof.MainView;
import cn.talvirix.fof.R;
import cn.talvirix.fof.data.Class_Relative;
import cn.talvirix.fof.locker.AppStartCheckService;

import java.util.ArrayList;

/**
 * 键盘密码验证界面：密码正确进入主界面，可通过安全号码找回密码
 */
public class Log_CheckKbpwd extends Activity {
	private String		SETTING	= Class_Relative.XmlTag.SETTING.getDesc();
	private String		KB_PWD	= Class_Relative.XmlTag.KB_PWD.getDesc();
	private EditText	pwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_checkkbpwd);
		setContentView(R.layout.log_checkkbpwd);
		pwd = (EditText) findViewById(R.id.checkkbpwd_pwd);
		// 输入法的完成键或回车键提交密码
		pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Soft keyboards can send the action with a null event, while a hardware Enter
				// sends a down and an up event; accepting only null or ACTION_UP submits once per
				// press instead of twice.
				if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
					checkPwd();
				}
				return true;
			}
		});
		findViewById(R.id.log_checkkbpwd_bt_findpwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored keyboard password, or an empty string when none is saved, becomes the
				// second SMS part.
				findPwd(Log_CheckKbpwd.this, getString(R.string.log_checkkbpwd_sms_content),
					getSharedPreferences(SETTING, Context.MODE_PRIVATE).getString(KB_PWD, ""));
			}
		});
	}

	/**
	 * 禁用back
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void checkPwd() {
		String input = pwd.getText().toString();
		// getString returns null when no password is stored, and equals(null) is false, so nothing
		// unlocks without a saved password.
		if (input.equals(getSharedPreferences(SETTING, Context.MODE_PRIVATE).getString(KB_PWD, null))) {
			// 验证通过
			if (AppStartCheckService.lockMap != null) {
				// unlockAll is called only when the service's static lockMap is non-null.
				AppStartCheckService.unlockAll();
			}
			Class_Relative.LogA(getString(R.string.log_checkpwd_login_ok));
			startActivity(new Intent(this, MainView.class));
			// finish removes the gate from the back stack, so Back from the main view does not
			// return here.
			finish();
		}
		else {
			Toast.makeText(this, R.string.log_checkkbpwd_retry_pwd, Toast.LENGTH_SHORT).show();
			pwd.setText("");
		}
	}

	/**
	 * 找回密码：输入的号码与保存的安全号码相同时，把提示和密码分两段短信发到该号码
	 * 
	 * @param a
	 *            ，当前界面
	 * @param tip
	 *            ，短信的提示部分
	 * @param pwdInfo
	 *            ，短信的密码部分
	 */
	static void findPwd(final Activity a, String tip, String pwdInfo) {
		// The tip and the password are separate list entries, and sendMultipartTextMessage sends
		// each entry as its own SMS part.
		final ArrayList<String> parts = new ArrayList<String>();
		parts.add(tip);
		parts.add(pwdInfo);
		final EditText number = new EditText(a);
		number.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(a).setTitle(R.string.log_checkkbpwd_input_safenumber).setView(number)
			.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String n = number.getText().toString();
					String safe = a.getSharedPreferences(Class_Relative.XmlTag.SETTING.getDesc(), Context.MODE_PRIVATE)
						.getString(Class_Relative.XmlTag.SAFE_NUMBER.getDesc(), null);
					// Empty input is rejected explicitly, and a missing safety number (null) never
					// equals the input, so no SMS goes out unless a number was saved.
					if (n.length() > 0 && n.equals(safe)) {
						// No sent or delivery intents are passed, so no result is reported back.
						SmsManager.getDefault().sendMultipartTextMessage(n, null, parts, null, null);
					}
					else {
						Toast.makeText(a, R.string.log_checkkbpwd_wrong_safenumber, Toast.LENGTH_LONG).show();
					}
				}
			}).setNegativeButton(R.string.global_cancel, null).show();
	}
}

/*
 * Keyboard-password set-up: setPwd runs its checks in order (length 6 to 16, not weak according to
 * Class_Relative, both fields equal) and shows the message of the first check that fails. On
 * success it writes the password and the IS_USED marker, sets the check mode to 0 when the stored
 * mode is neither 0 nor 1, and finishes with RESULT_OK.
 */
package cn.talvirix.fof.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.talvirix.fof.R;
import cn.talvirix.fof.data.Class_Relative;

/**
 * 设置键盘密码界面：两次输入相同的密码后保存，成功后返回RESULT_OK
 */
public class Log_SetKbpwd extends Activity {
	private String		SETTING		= Class_Relative.XmlTag.SETTING.getDesc();
	private String		KB_PWD		= Class_Relative.XmlTag.KB_PWD.getDesc();
	private String		IS_USED		= Class_Relative.XmlTag.IS_USED.getDesc();
	private String		CHECK_MODE	= Class_Relative.XmlTag.CHECK_MODE.getDesc();
	private static final int	MIN_LENGTH	= 6;	// 密码最短长度
	private static final int	MAX_LENGTH	= 16;	// 密码最长长度
	private EditText	pwd;
	private EditText	check_pwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_setkbpwd);
		setContentView(R.layout.log_setkbpwd);
		pwd = (EditText) findViewById(R.id.log_setkbpwd_pwd);
		check_pwd = (EditText) findViewById(R.id.log_setkbpwd_check_pwd);
		Button ok = (Button) findViewById(R.id.log_setkbpwd_btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPwd();
			}
		});
	}

	/** 检查两次输入的密码，合格则保存 */
	private void setPwd() {
		String p1 = pwd.getText().toString();
		String p2 = check_pwd.getText().toString();
		int msg;
		// Example: 5 characters fail here, 6 and 16 pass both bounds, and 17 fail at the next
		// check.
		if (p1.length() < MIN_LENGTH) {
			msg = R.string.toast_log_setkbpwd_password_short;
		}
		else if (p1.length() > MAX_LENGTH) {
			msg = R.string.toast_log_setkbpwd_password_over;
		}
		else if (Class_Relative.IsWeakPwd(this, p1)) {
			msg = R.string.toast_log_setkbpwd_password_week;
		}
		else if (!p1.equals(p2)) {
			msg = R.string.toast_log_setkbpwd_password_not_same;
		}
		else {
			SharedPreferences sp = getSharedPreferences(SETTING, Context.MODE_PRIVATE);
			// commit writes synchronously, so the values are stored before the activity finishes.
			sp.edit().putString(KB_PWD, p1).putString(IS_USED, "FOF").commit();
			// 尚未选择验证方式时，默认使用键盘密码
			if (sp.getInt(CHECK_MODE, 2) != 0 && sp.getInt(CHECK_MODE, 2) != 1) {
				sp.edit().putInt(CHECK_MODE, 0).commit();
			}
			Toast.makeText(this, R.string.log_setkbpwd_set_ok, Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
			finish();
			return;
		}
		// Reached only after a failed check; the fields are left as typed.
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
}

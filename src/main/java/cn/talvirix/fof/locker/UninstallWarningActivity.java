/*
 * Warning screen with continue and cancel buttons, each handled by a listener that holds this
 * activity.
 */
package cn.talvirix.fof.locker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;

import cn.talvirix.fof.R;
import cn.talvirix.fof.ClassKill;
import cn.talvirix.fof.data.Class_Relative;

public class UninstallWarningActivity extends Activity {

	String settingKey = Class_Relative.XmlTag.SETTING.getDesc();

	String checkModeKey = Class_Relative.XmlTag.CHECK_MODE.getDesc();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 载入xml
		UninstallWarningActivity.this.setContentView(R.layout.uninstall_warning);
		// 初始化按钮
		Button btnContinue = (Button) findViewById(R.id.uninstall_btnContinue);
		btnContinue.setOnClickListener(new ContinueListener(this));
		Button btnCancel = (Button) findViewById(R.id.uninstall_btnCancel);
		btnCancel.setOnClickListener(new CancelListener(this));

	}

	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		// Back finishes this screen, closes the package installer through ClassKill and opens
		// the home screen. FLAG_ACTIVITY_NEW_TASK is needed to start the home screen as a new
		// task.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			ClassKill.kill(this, "com.android.packageinstaller");
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

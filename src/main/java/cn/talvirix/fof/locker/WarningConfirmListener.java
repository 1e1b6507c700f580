/*
 * Click handler for the app-lock notice's confirm button: when the activity's checkbox is ticked
 * it stores true under the warning key in the settings preferences, and in every case it then
 * dismisses the dialog.
 */
package cn.talvirix.fof.locker;

import android.content.Context;
import android.view.View;

/**
 * 程序锁说明的确定按钮：勾选“不再提示”时记下，关闭说明
 */
public class WarningConfirmListener implements View.OnClickListener {

	private AppLockerActivity activity;

	public WarningConfirmListener(AppLockerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.warningCheckBox.isChecked()) {
			activity.getSharedPreferences(activity.settingKey, Context.MODE_PRIVATE).edit()
					.putBoolean(activity.warningKey, true).commit();
		}
		activity.warningDialog.dismiss();
	}
}

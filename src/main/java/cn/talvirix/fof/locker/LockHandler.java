/*
 * Handles AppLoadTask's empty message, whatever its what. It closes the loading dialog, shows the
 * list, then shows the warning unless the setting under warningKey is true.
 */
package cn.talvirix.fof.locker;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * 程序加载完毕：关闭等待框，显示程序列表，未选“不再提示”时显示程序锁说明
 */
public class LockHandler extends Handler {

	private AppLockerActivity activity;

	public LockHandler(AppLockerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.loadingDialog.dismiss();
		AppLockerActivity.showAppList(activity);
		if (!activity.getSharedPreferences(activity.settingKey, Context.MODE_PRIVATE).getBoolean(
				activity.warningKey, false)) {
			AppLockerActivity.showWarningDialog(activity);
		}
	}
}

/*
 * Sends the cancel click through the activity's own onKeyDown as a synthetic Back key-down, so the
 * button and the Back key share one handler.
 */
package cn.talvirix.fof.locker;

import android.view.KeyEvent;
import android.view.View;

/**
 * 卸载警告的“取消”按钮：同返回键，关闭警告、结束程序安装器并回到桌面
 */
public class CancelListener implements View.OnClickListener {

	private UninstallWarningActivity activity;

	public CancelListener(UninstallWarningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}

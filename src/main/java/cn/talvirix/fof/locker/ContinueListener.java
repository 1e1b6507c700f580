/*
 * Finishes the warning activity and does nothing else to the uninstall.
 */
package cn.talvirix.fof.locker;

import android.view.View;

/**
 * 卸载警告的“继续”按钮：卸载继续进行，关闭警告
 */
public class ContinueListener implements View.OnClickListener {

	private UninstallWarningActivity activity;

	public ContinueListener(UninstallWarningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}

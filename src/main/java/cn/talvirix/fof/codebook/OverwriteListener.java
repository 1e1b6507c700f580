/*
 * Positive button of the overwrite dialog. It hands all the work to EditCodeView.updateAccount.
 */
package cn.talvirix.fof.codebook;

import android.content.DialogInterface;

/**
 * 覆盖确认：用输入的账号和密码更新同名账号
 */
class OverwriteListener implements DialogInterface.OnClickListener {
	private final EditCodeView view;

	OverwriteListener(EditCodeView view) {
		this.view = view;
	}

	public void onClick(DialogInterface dialog, int which) {
		view.updateAccount();
	}
}

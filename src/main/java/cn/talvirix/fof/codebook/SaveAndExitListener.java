/*
 * Positive button of the back dialog.
 */
package cn.talvirix.fof.codebook;

import android.content.DialogInterface;

import cn.talvirix.fof.R;

/**
 * 返回对话框：保存后退出，名称为空时提示
 */
class SaveAndExitListener implements DialogInterface.OnClickListener {
	private final EditCodeView view;

	SaveAndExitListener(EditCodeView view) {
		this.view = view;
	}

	public void onClick(DialogInterface dialog, int which) {
		// A blank name shows the missing-title message through showResultAlert, and saveAccount is
		// never called.
		if (EditCodeView.isBlank(view.title)) {
			view.showResultAlert(true, view.getString(R.string.editnoteview_no_title));
		} else {
			// 不再弹出结果对话框，保存后直接关闭
			EditCodeView.disableAlert(view);
			view.saveAccount();
		}
	}
}

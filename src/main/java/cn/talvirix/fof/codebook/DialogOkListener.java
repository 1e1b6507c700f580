/*
 * Finishes the EditCodeView it was built with, whichever dialog button triggered it.
 */
package cn.talvirix.fof.codebook;

import android.content.DialogInterface;

/**
 * 结果对话框确定：关闭编辑界面
 */
class DialogOkListener implements DialogInterface.OnClickListener {
	private final EditCodeView view;

	DialogOkListener(EditCodeView view) {
		this.view = view;
	}

	public void onClick(DialogInterface dialog, int which) {
		view.finish();
	}
}

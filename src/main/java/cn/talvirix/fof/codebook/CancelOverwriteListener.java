/*
 * Negative button of the overwrite dialog. The constructor ignores its argument, and onClick does
 * nothing.
 */
package cn.talvirix.fof.codebook;

import android.content.DialogInterface;

/**
 * 取消覆盖：对话框自行关闭，留在编辑界面
 */
class CancelOverwriteListener implements DialogInterface.OnClickListener {

	CancelOverwriteListener(EditCodeView view) {
	}

	public void onClick(DialogInterface dialog, int which) {
	}
}

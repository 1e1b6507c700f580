/*
 * Negative button of the clear-all dialog. The constructor ignores its argument, and onClick does
 * nothing.
 */
package cn.talvirix.fof.codebook;

import android.content.DialogInterface;

/**
 * 取消清空：对话框自行关闭，不做改动
 */
class CancelClearListener implements DialogInterface.OnClickListener {

	CancelClearListener(CodeBookView view) {
	}

	public void onClick(DialogInterface dialog, int which) {
	}
}

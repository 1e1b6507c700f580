/*
 * Positive-button handler that empties the code book.
 */
package cn.talvirix.fof.codebook;

import android.content.DialogInterface;

import cn.talvirix.fof.data.Class_FileHelper;

/**
 * 清空确认：删除全部账号，导出数据库并刷新列表
 */
class ClearAllListener implements DialogInterface.OnClickListener {
	private final CodeBookView view;

	ClearAllListener(CodeBookView view) {
		this.view = view;
	}

	public void onClick(DialogInterface dialog, int which) {
		// The always-true condition matches every row. The export that follows then copies the
		// emptied database to the SD card.
		view.db.delete(" 1=1 ");
		Class_FileHelper.exportDB(view);
		view.refreshList();
	}
}

/*
 * Builds a code book row's long-press menu with one Delete entry (group 0, id 1, order 0). The
 * constructor argument is not kept.
 */
package cn.talvirix.fof.codebook;

import android.view.ContextMenu;
import android.view.View;

import cn.talvirix.fof.R;

/**
 * 列表项长按菜单：项 1 删除该账号，由 CodeBookView.onContextItemSelected 处理
 */
class ContextMenuListener implements View.OnCreateContextMenuListener {

	ContextMenuListener(CodeBookView view) {
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, 1, 0, R.string.global_delete);
	}
}

/*
 * Click handler that starts EditCodeView from the code book screen with a plain intent that
 * carries no extras.
 */
package cn.talvirix.fof.codebook;

import android.content.Intent;
import android.view.View;

/**
 * 新增按钮：打开空白的账号编辑界面
 */
class AddButtonListener implements View.OnClickListener {
	private final CodeBookView view;

	AddButtonListener(CodeBookView view) {
		this.view = view;
	}

	public void onClick(View v) {
		view.startActivity(new Intent(view, EditCodeView.class));
	}
}

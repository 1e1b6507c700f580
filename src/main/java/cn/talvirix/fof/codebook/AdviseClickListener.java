/*
 * Click handler that shows the password advice dialog. Its single OK button has a null listener,
 * so pressing it only dismisses the dialog.
 */
package cn.talvirix.fof.codebook;

import android.app.AlertDialog;
import android.view.View;

import cn.talvirix.fof.R;

/**
 * 点击强度条下的建议文字：弹出设置安全密码的建议
 */
class AdviseClickListener implements View.OnClickListener {
	private final EditCodeView view;

	AdviseClickListener(EditCodeView view) {
		this.view = view;
	}

	public void onClick(View v) {
		new AlertDialog.Builder(view).setTitle(R.string.editcodeview_advise)
				.setMessage(R.string.editcodeview_advise_content)
				.setPositiveButton(R.string.global_ok, null).show();
	}
}

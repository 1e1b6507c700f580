/*
 * Hooks a field to EditCodeView.setOverwrite, calling it on every text change. The before and
 * after callbacks do nothing.
 */
package cn.talvirix.fof.codebook;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 账号被修改：保存时若名称已存在则询问是否覆盖
 */
class AccountTextWatcher implements TextWatcher {
	private final EditCodeView view;

	AccountTextWatcher(EditCodeView view) {
		this.view = view;
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		EditCodeView.setOverwrite(view);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void afterTextChanged(Editable s) {
	}
}

/*
 * Recomputes the strength after each password change and posts it as arg1 of
 * MSG_UPDATE_PROGRESS_BAR to EditCodeView.handler. StrengthHandler then updates the bar in
 * handleMessage.
 */
package cn.talvirix.fof.codebook;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 密码输入时计算强度，交给 StrengthHandler 更新强度条
 */
class StrengthWatcher implements TextWatcher {
	private final EditCodeView view;

	StrengthWatcher(EditCodeView view) {
		this.view = view;
	}

	public void afterTextChanged(Editable s) {
		view.handler.obtainMessage(EditCodeView.MSG_UPDATE_PROGRESS_BAR,
				PasswordStrength.level(s.toString()), 0).sendToTarget();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}

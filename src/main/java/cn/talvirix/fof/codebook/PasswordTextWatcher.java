/*
 * Reuses AccountTextWatcher, so password edits also call setOverwrite.
 */
package cn.talvirix.fof.codebook;

/**
 * 密码被修改：与账号相同，保存时若名称已存在则询问是否覆盖
 */
class PasswordTextWatcher extends AccountTextWatcher {

	PasswordTextWatcher(EditCodeView view) {
		super(view);
	}
}

/*
 * Adds nothing, so its onClick also just finishes EditCodeView.
 */
package cn.talvirix.fof.codebook;

/**
 * 返回对话框：不保存直接退出，与结果对话框的确定相同
 */
class ExitListener extends DialogOkListener {

	ExitListener(EditCodeView view) {
		super(view);
	}
}

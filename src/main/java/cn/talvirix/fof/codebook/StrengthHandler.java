/*
 * Applies a strength level sent by StrengthWatcher to the bar, the bar image and the level label,
 * on the thread that created the handler.
 */
package cn.talvirix.fof.codebook;

import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;

/**
 * 按 arg1 中的强度等级设置强度条的进度、图片和等级文字
 */
class StrengthHandler extends Handler {
	private final EditCodeView view;

	StrengthHandler(EditCodeView view) {
		this.view = view;
	}

	public void handleMessage(Message msg) {
		if (msg.what == EditCodeView.MSG_UPDATE_PROGRESS_BAR) {
			// level indexes levelDrawables and levelNames directly, so both need an entry for
			// every level from 0 to 5.
			int level = msg.arg1;
			// 裁剪图片，使强度条只显示到当前进度
			view.levelBar.setProgressDrawable(new ClipDrawable(view.getResources().getDrawable(
					view.levelDrawables[level]), Gravity.LEFT, ClipDrawable.HORIZONTAL));
			view.levelBar.setProgress(level);
			view.levelText.setText(view.levelNames[level]);
		}
	}
}

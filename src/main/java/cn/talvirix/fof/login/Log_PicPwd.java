/*
 * Pattern-password screen: a pattern view laid over the background image reports each of five taps
 * to the handler. The handler lights the matching indicator and, after the fifth tap, calls
 * onFiveClicks. With state 0 the taps are checked against the saved pattern, and a match unlocks
 * apps and opens the main view. With state 1 the first round is stored, the second round must
 * match it, and then the pattern is saved and RESULT_OK is returned. reset clears the taps and
 * indicators and sets the prompt, and the confirm flag tracks which set-up round is active.
 */
package cn.talvirix.fof.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvirix.fof.MainView;
import cn.talvirix.fof.R;
import cn.talvirix.fof.data.Class_Relative;
import cn.talvirix.fof.locker.AppStartCheckService;

/**
 * 图案密码界面："state"为0时验证图案密码，为1时设置图案密码
 * 在图片上依次点击五个位置，设置时需再点击同样的五个位置确认
 */
public class Log_PicPwd extends Activity {
	private int						state		= 0;		// 0 验证，1 设置
	private boolean					confirm		= false;	// 设置时是否在确认第二遍
	private Class_Pic_Login_View	picView;
	private ImageView				img;
	private TextView				number;
	/**
	 * tn, ts and tb_ids are indexed by tap number 0-4, in step with tb_img: tn is the image shown
	 * before a tap, and ts the image shown after it.
	 */
	private ImageView[]				tb_img		= new ImageView[5];
	private int[]					tn			= { R.drawable.tn_1, R.drawable.tn_2, R.drawable.tn_3, R.drawable.tn_4, R.drawable.tn_5 };
	private int[]					ts			= { R.drawable.ts_1, R.drawable.ts_2, R.drawable.ts_3, R.drawable.ts_4, R.drawable.ts_5 };
	private int[]					tb_ids		= { R.tb.tb_img_1, R.tb.tb_img_2, R.tb.tb_img_3, R.tb.tb_img_4, R.tb.tb_img_5 };

	/** 图案视图每点击一次发来点击的序号（0-4） */
	private Handler					mHandler	= new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what is the tap index, so what == 4 is the fifth and last tap of a round.
			tb_img[msg.what].setImageResource(ts[msg.what]);
			if (msg.what == 4) {
				onFiveClicks();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra defaults to 0, so the screen verifies unless the caller asks for set-up.
		state = getIntent().getIntExtra("state", 0);
		setContentView(R.layout.log_picpwd_main);
		img = (ImageView) findViewById(R.lc.img);
		number = (TextView) findViewById(R.lc.number);
		for (int i = 0; i < 5; i++) {
			tb_img[i] = (ImageView) findViewById(tb_ids[i]);
		}
		// 图案视图盖在图片上
		picView = new Class_Pic_Login_View(this, mHandler);
		((ViewGroup) img.getParent()).addView(picView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		// Runs after layout, when the image has its real size; before that getWidth and getHeight
		// would be 0, and createScaledBitmap throws for a zero size.
		img.post(new Runnable() {
			@Override
			public void run() {
				Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picpwd_bg), img.getWidth(),
					img.getHeight(), true);
				// The bounds are passed in the order set_layout takes them: top, bottom, right,
				// left.
				picView.set_layout(img.getTop(), img.getBottom(), img.getRight(), img.getLeft(), b);
			}
		});
		findViewById(R.lc.bottom_btn_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing confirm makes set-up restart from the first round, not only the current
				// one.
				confirm = false;
				reset();
			}
		});
		View find = findViewById(R.lc.bottom_btn_2);
		// The find-password button is hidden while a pattern is being set.
		if (state == 1) {
			find.setVisibility(View.GONE);
		}
		find.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The second SMS part is the pattern view's stored password info instead of a
				// keyboard password.
				Log_CheckKbpwd.findPwd(Log_PicPwd.this, getString(R.string.log_picpwd_find_sms_content), picView.getPassWordInfo());
			}
		});
		// The first reset sets the initial prompt; confirm is still false, so set-up starts at the
		// first round.
		reset();
	}

	/**
	 * 验证时禁用back
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In set-up mode Back falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && state == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 点满五个位置后验证或保存 */
	private void onFiveClicks() {
		if (state == 0) {
			// checkPoint compares this round's taps with the saved pattern.
			if (picView.checkPoint()) {
				// 验证通过
				if (AppStartCheckService.lockMap != null) {
					AppStartCheckService.unlockAll();
				}
				Class_Relative.LogA(getString(R.string.log_checkpwd_login_ok));
				startActivity(new Intent(this, MainView.class));
				finish();
				return;
			}
			Toast.makeText(this, R.string.log_picpwd_login_retry, Toast.LENGTH_SHORT).show();
		}
		else if (!confirm) {
			// First set-up round: the taps are kept so the second round can be compared with them.
			picView.storePoint();
			confirm = true;
		}
		else if (picView.checkStoredPoint()) {
			// Only a non-zero result from savePoint finishes with RESULT_OK; either way the method
			// returns here without calling reset.
			if (picView.savePoint() != 0) {
				Toast.makeText(this, R.string.log_picpwd_picpwd_set_ok, Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
				finish();
			}
			return;
		}
		else {
			// A mismatch in the confirm round drops back to the first round, so both rounds are
			// entered again.
			Toast.makeText(this, R.string.log_picpwd_set_retry, Toast.LENGTH_LONG).show();
			confirm = false;
		}
		// Reached after a failed check, after the first set-up round, or after a confirm mismatch.
		reset();
	}

	/** 清除点击，提示下一步 */
	private void reset() {
		picView.refresh();
		for (int i = 0; i < 5; i++) {
			tb_img[i].setImageResource(tn[i]);
		}
		if (state == 0) {
			number.setText(R.string.log_picpwd_login_check);
		}
		else {
			number.setText(confirm ? R.string.log_picpwd_confirm_key_sequence : R.string.log_picpwd_set_key_sequence);
		}
	}
}

/*
 * Covers the picture-password screen through touches on Class_Pic_Login_View. In state 1, five
 * taps set a sequence and five more confirm it, within a small offset. In state 0, five taps are
 * checked against the stored PIC_PWD. The value is written as x_y pairs joined by "-", and the SMS
 * recovery sends the points with y measured from the image bottom.
 */
package cn.talvirix.fof.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.talvirix.fof.LoginManageView;
import cn.talvirix.fof.MainView;
import cn.talvirix.fof.R;
import cn.talvirix.fof.data.Class_Relative.XmlTag;
import cn.talvirix.fof.SdcardTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Log_PicPwdTest extends SdcardTest {
	/**
	 * Five tap x positions on one row, y = 100.
	 */
	static final float[]		X	= { 40, 90, 140, 190, 240 };
	static final float			Y	= 100;
	private SharedPreferences	sp;

	@Before
	public void setUp() {
		sp = RuntimeEnvironment.getApplication().getSharedPreferences(XmlTag.SETTING.getDesc(), Context.MODE_PRIVATE);
	}

	private Log_PicPwd open(int state) {
		Log_PicPwd a = Robolectric.buildActivity(Log_PicPwd.class, new Intent().putExtra("state", state)).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/**
	 * The picture view is the second child of the frame that holds the image, laid over it.
	 */
	private static Class_Pic_Login_View picView(Activity a) {
		ViewGroup frame = (ViewGroup) a.findViewById(R.lc.img).getParent();
		return (Class_Pic_Login_View) frame.getChildAt(1);
	}

	/**
	 * A down and an up at the same time and place make one tap. Idling afterwards lets the screen
	 * react before the next tap.
	 */
	private static void tap(Activity a, float x) {
		long t = SystemClock.uptimeMillis();
		picView(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, Y, 0));
		picView(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, Y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** 在图案视图上点击五个位置，横向偏移dx */
	private static void tapFive(Activity a, float dx) {
		for (float x : X) {
			tap(a, x + dx);
		}
	}

	private String prompt(Activity a) {
		return ((TextView) a.findViewById(R.lc.number)).getText().toString();
	}

	/**
	 * Builds the stored format by hand: "40.0_100.0-90.0_100.0-…-240.0_100.0". substring drops the
	 * trailing "-", and CHECK_MODE 1 selects the picture check.
	 */
	private void savePicPwd() {
		StringBuilder sb = new StringBuilder();
		for (float x : X) {
			sb.append(x).append("_").append(Y).append("-");
		}
		sp.edit().putString(XmlTag.PIC_PWD.getDesc(), sb.substring(0, sb.length() - 1)).putInt(XmlTag.CHECK_MODE.getDesc(), 1).commit();
	}

	@Test
	public void setPicPwdFromLoginManageOpensMainView() {
		LoginManageView manage = Robolectric.buildActivity(LoginManageView.class).setup().get();
		((ListView) manage.findViewById(R.id.loginmanage_itemlist)).performItemClick(null, 2, 2);
		Intent start = shadowOf(manage).getNextStartedActivityForResult().intent;
		Log_PicPwd a = Robolectric.buildActivity(Log_PicPwd.class, start).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(a.getString(R.string.log_picpwd_set_key_sequence), prompt(a));
		tapFive(a, 0);
		assertEquals(a.getString(R.string.log_picpwd_confirm_key_sequence), prompt(a));
		// After the first five taps, the prompt asks for confirmation and the drawn points are
		// cleared.
		assertEquals(0, picView(a).getPointCount());
		// The confirmation is 3 pixels off, which is still accepted.
		tapFive(a, 3);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(a.getString(R.string.log_picpwd_picpwd_set_ok), ShadowToast.getTextOfLatestToast());
		// The saved value holds the first sequence's coordinates, not the shifted confirmation.
		assertTrue(sp.getString(XmlTag.PIC_PWD.getDesc(), "").startsWith("40.0_100.0-90.0_100.0"));
		assertEquals(1, sp.getInt(XmlTag.CHECK_MODE.getDesc(), 2));
		shadowOf(manage).receiveResult(start, Activity.RESULT_OK, null);
		assertEquals(MainView.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void setPicPwdMismatchAndRetryStartAgain() {
		// state 1 is set mode.
		Log_PicPwd a = open(1);
		ImageView first = (ImageView) a.findViewById(R.tb.tb_img_1);
		tapFive(a, 0);
		// A 60-pixel offset fails confirmation, and the screen returns to asking for a new
		// sequence.
		tapFive(a, 60);
		assertEquals(a.getString(R.string.log_picpwd_set_retry), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.log_picpwd_set_key_sequence), prompt(a));
		assertFalse(a.isFinishing());
		tapFive(a, 0);
		// A sixth tap after five switches the first indicator image to ts_1.
		tap(a, 50);
		assertEquals(R.drawable.ts_1, shadowOf(first.getDrawable()).getCreatedFromResId());
		// bottom_btn_1 resets everything: points, indicator image and prompt. Nothing is saved.
		a.findViewById(R.lc.bottom_btn_1).performClick();
		assertEquals(0, picView(a).getPointCount());
		assertEquals(R.drawable.tn_1, shadowOf(first.getDrawable()).getCreatedFromResId());
		assertEquals(a.getString(R.string.log_picpwd_set_key_sequence), prompt(a));
		assertNull(sp.getString(XmlTag.PIC_PWD.getDesc(), null));
	}

	@Test
	public void checkPicPwdNearOpensMainViewFarRetries() {
		savePicPwd();
		Log_PicPwd a = open(0);
		// In check mode, back is consumed.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// An offset of 40 is rejected: a retry toast appears and the points are cleared. An offset
		// of 10 is accepted and opens MainView.
		tapFive(a, 40);
		assertEquals(a.getString(R.string.log_picpwd_login_retry), ShadowToast.getTextOfLatestToast());
		assertEquals(0, picView(a).getPointCount());
		assertFalse(a.isFinishing());
		tapFive(a, 10);
		assertTrue(a.isFinishing());
		assertEquals(MainView.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void findPicPwdSendsPointsBySms() {
		savePicPwd();
		sp.edit().putString(XmlTag.SAFE_NUMBER.getDesc(), "13800000000").commit();
		Log_PicPwd a = open(0);
		// bottom_btn_2 opens the recovery dialog, and typing SAFE_NUMBER sends the SMS.
		a.findViewById(R.lc.bottom_btn_2).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(d).getView()).setText("13800000000");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("13800000000", sms.getDestinationAddress());
		String text = String.join("", sms.getParts());
		int h = a.findViewById(R.lc.img).getHeight();
		assertTrue(text.startsWith(a.getString(R.string.log_picpwd_find_sms_content)));
		// Points are sent as "x:…y:…" separated by two spaces, with y counted from the image
		// bottom. On an image 300 high, y 100 is sent as 200.
		assertTrue(text, text.contains("x:40y:" + (h - 100) + "  x:90y:" + (h - 100)));
	}
}

/*
 * Covers the keyboard-password check screen. It is reached from LoaderView once setUp has stored a
 * finished setup: first use recorded, IS_USED "FOF", a keyboard password and CHECK_MODE 0. A wrong
 * or empty password only shows a toast, while the right one finishes the screen and opens
 * MainView. The recovery dialog sends the stored password by SMS, but only when the number typed
 * matches SAFE_NUMBER.
 */
package cn.talvirix.fof.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import cn.talvirix.fof.LoaderView;
import cn.talvirix.fof.MainView;
import cn.talvirix.fof.R;
import cn.talvirix.fof.data.Class_Relative.XmlTag;
import cn.talvirix.fof.SdcardTest;

import java.util.concurrent.TimeUnit;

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
public class Log_CheckKbpwdTest extends SdcardTest {
	private SharedPreferences	sp;

	@Before
	public void setUp() {
		sp = RuntimeEnvironment.getApplication().getSharedPreferences(XmlTag.SETTING.getDesc(), Context.MODE_PRIVATE);
		sp.edit().putString(XmlTag.FIRST_USED.getDesc(), "used").putString(XmlTag.IS_USED.getDesc(), "FOF")
			.putString(XmlTag.KB_PWD.getDesc(), "x7Kp29qz").putInt(XmlTag.CHECK_MODE.getDesc(), 0).commit();
	}

	/**
	 * Submits by the IME done action, the same path as the keyboard's done key, rather than a
	 * button.
	 */
	private void submit(Log_CheckKbpwd a, String pwd) {
		EditText edit = (EditText) a.findViewById(R.id.checkkbpwd_pwd);
		edit.setText(pwd);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void launchChecksKbPwdThenOpensMainView() {
		LoaderView loader = Robolectric.buildActivity(LoaderView.class).setup().get();
		// Runs the loader's delayed work for up to 3 seconds, so it starts the next screen.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(loader).getNextStartedActivity();
		assertEquals(Log_CheckKbpwd.class.getName(), next.getComponent().getClassName());
		Log_CheckKbpwd a = Robolectric.buildActivity(Log_CheckKbpwd.class, next).setup().get();
		// Back is consumed (true is returned), so the check cannot be skipped by pressing back.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		submit(a, "");
		submit(a, "x7Kp29q");
		assertEquals(a.getString(R.string.log_checkkbpwd_retry_pwd), ShadowToast.getTextOfLatestToast());
		// The empty and the wrong entry each show a toast, two in all, and neither finishes the
		// screen nor starts anything.
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		submit(a, "x7Kp29qz");
		assertTrue(a.isFinishing());
		assertEquals(MainView.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Opens the find-password dialog, types number into its EditText, confirms, and idles the
	 * looper so the SMS work completes.
	 */
	private void answer(Log_CheckKbpwd a, String number) {
		a.findViewById(R.id.log_checkkbpwd_bt_findpwd).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(d).getView()).setText(number);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void findKbPwdSendsSmsOnlyToSafeNumber() {
		sp.edit().putString(XmlTag.SAFE_NUMBER.getDesc(), "13800000000").commit();
		Log_CheckKbpwd a = Robolectric.buildActivity(Log_CheckKbpwd.class).setup().get();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		answer(a, "13900000000");
		assertEquals(a.getString(R.string.log_checkkbpwd_wrong_safenumber), ShadowToast.getTextOfLatestToast());
		// A number that differs from SAFE_NUMBER gets a toast, and no message is sent.
		assertNull(sms.getLastSentMultipartTextMessageParams());
		answer(a, "13800000000");
		assertEquals("13800000000", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		// The body is split into multipart parts, so they are joined before comparing with the
		// prefix text plus the stored password.
		assertEquals(a.getString(R.string.log_checkkbpwd_sms_content) + "x7Kp29qz",
			String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
	}
}

/*
 * Covers setting the keyboard password. Guide_2 leads to LoginManageView, whose item 1 starts
 * Log_SetKbpwd for a result. A valid pair is saved together with IS_USED and CHECK_MODE 0, and the
 * result makes the manage screen open MainView. When a mode was already set, rejected entries each
 * show their own toast and change nothing, and a valid entry keeps that mode. IsWeakPwd is checked
 * directly against the bundled list.
 */
package cn.talvirix.fof.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import cn.talvirix.fof.LoginManageView;
import cn.talvirix.fof.MainView;
import cn.talvirix.fof.R;
import cn.talvirix.fof.data.Class_Relative;
import cn.talvirix.fof.data.Class_Relative.XmlTag;
import cn.talvirix.fof.guide.Guide_2;
import cn.talvirix.fof.SdcardTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Log_SetKbpwdTest extends SdcardTest {
	private SharedPreferences	sp;

	@Before
	public void setUp() {
		sp = RuntimeEnvironment.getApplication().getSharedPreferences(XmlTag.SETTING.getDesc(), Context.MODE_PRIVATE);
	}

	/**
	 * Fills in the password and its confirmation, then clicks OK.
	 */
	private void enter(Activity a, String pwd, String again) {
		((EditText) a.findViewById(R.id.log_setkbpwd_pwd)).setText(pwd);
		((EditText) a.findViewById(R.id.log_setkbpwd_check_pwd)).setText(again);
		a.findViewById(R.id.log_setkbpwd_btn_ok).performClick();
	}

	@Test
	public void firstUseSetsKbPwdAndEndsInMainView() {
		Guide_2 guide = Robolectric.buildActivity(Guide_2.class).setup().get();
		guide.findViewById(R.id.btn_guide_2_next).performClick();
		Intent manageIntent = shadowOf(guide).getNextStartedActivity();
		LoginManageView manage = Robolectric.buildActivity(LoginManageView.class, manageIntent).setup().get();
		((ListView) manage.findViewById(R.id.loginmanage_itemlist)).performItemClick(null, 1, 1);
		Intent setIntent = shadowOf(manage).getNextStartedActivityForResult().intent;
		Log_SetKbpwd set = Robolectric.buildActivity(Log_SetKbpwd.class, setIntent).setup().get();
		enter(set, "x7Kp29qz", "x7Kp29qz");
		assertTrue(set.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		assertEquals(set.getString(R.string.log_setkbpwd_set_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("x7Kp29qz", sp.getString(XmlTag.KB_PWD.getDesc(), null));
		assertEquals("FOF", sp.getString(XmlTag.IS_USED.getDesc(), null));
		// getInt's default of 2 shows that 0 was actually written on first use.
		assertEquals(0, sp.getInt(XmlTag.CHECK_MODE.getDesc(), 2));
		shadowOf(manage).receiveResult(setIntent, Activity.RESULT_OK, null);
		// On RESULT_OK the manage screen finishes and opens MainView.
		assertTrue(manage.isFinishing());
		assertEquals(MainView.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusesBadPasswordsAndKeepsChosenMode() {
		sp.edit().putInt(XmlTag.CHECK_MODE.getDesc(), 1).commit();
		Log_SetKbpwd a = Robolectric.buildActivity(Log_SetKbpwd.class).setup().get();
		// Each pair is refused in turn: 5 characters is too short, 17 is too long, "123456" is
		// weak, and the last pair does not match.
		String[][] pwds = { { "x7Kp2", "x7Kp2" }, { "x7Cu76nxy1Hu83pg1", "x7Cu76nxy1Hu83pg1" }, { "123456", "123456" },
			{ "x7Kp29qz", "x7Kp29qy" } };
		int[] toasts = { R.string.toast_log_setkbpwd_password_short, R.string.toast_log_setkbpwd_password_over,
			R.string.toast_log_setkbpwd_password_week, R.string.toast_log_setkbpwd_password_not_same };
		for (int i = 0; i < toasts.length; i++) {
			enter(a, pwds[i][0], pwds[i][1]);
			assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertFalse(a.isFinishing());
		}
		// None of the refused entries saved a password.
		assertNull(sp.getString(XmlTag.KB_PWD.getDesc(), null));
		// 16 characters is accepted, so 16 is the longest allowed, and the preset mode 1 is kept.
		enter(a, "x7Cu76nxy1Hu83pg", "x7Cu76nxy1Hu83pg");
		assertTrue(a.isFinishing());
		assertEquals(1, sp.getInt(XmlTag.CHECK_MODE.getDesc(), 2));
	}

	@Test
	public void weakPasswordsComeFromTheRawList() {
		Context c = RuntimeEnvironment.getApplication();
		assertTrue(Class_Relative.IsWeakPwd(c, "123456"));
		assertTrue(Class_Relative.IsWeakPwd(c, "PassWord"));
		assertTrue(Class_Relative.IsWeakPwd(c, "00000000"));
		assertFalse(Class_Relative.IsWeakPwd(c, "x7Kp29qz"));
		// "1234" is not weak, because the check matches against the bundled list and does not look
		// at length.
		assertFalse(Class_Relative.IsWeakPwd(c, "1234"));
	}
}

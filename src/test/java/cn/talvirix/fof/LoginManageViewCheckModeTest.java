/*
 * Covers the login settings list. Its first row picks the check mode through a list dialog, and
 * its fourth row sets a safe number for SMS. While no passwords are stored, choosing a mode opens
 * the matching setup screen without saving anything. Once both passwords exist, the choice is
 * saved, the row text updates, and the loader later opens the matching check. chooseMode drains
 * the looper after the dialog shows and again after the click, so saves and started activities are
 * visible.
 */
package cn.talvirix.fof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.talvirix.fof.data.Class_Relative.XmlTag;
import cn.talvirix.fof.login.Log_PicPwd;
import cn.talvirix.fof.login.Log_SetKbpwd;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginManageViewCheckModeTest extends SdcardTest {

	private AlertDialog chooseMode(LoginManageView manage, int mode) {
		((ListView) manage.findViewById(R.id.loginmanage_itemlist)).performItemClick(null, 0, 0);
		// Takes the dialog the row click just showed; item 0 leads to the keyboard password screen
		// and item 1 to the picture one.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ShadowLooper.idleMainLooper();
		shadowOf(d).clickOnItem(mode);
		ShadowLooper.idleMainLooper();
		return d;
	}

	@Test
	public void checkModeOpensSetupOrSavesAndLoaderFollowsIt() {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences(XmlTag.SETTING.getDesc(), Context.MODE_PRIVATE);
		LoginManageView manage = Robolectric.buildActivity(LoginManageView.class).setup().get();
		chooseMode(manage, 0);
		assertEquals(Log_SetKbpwd.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
		chooseMode(manage, 1);
		Intent pic = shadowOf(manage).getNextStartedActivity();
		assertEquals(Log_PicPwd.class.getName(), pic.getComponent().getClassName());
		// The picture screen gets state 1 here, against 0 when the loader opens it; CHECK_MODE is
		// still unset, so the default 2 is read back.
		assertEquals(1, pic.getIntExtra("state", 0));
		assertEquals(2, sp.getInt(XmlTag.CHECK_MODE.getDesc(), 2));

		// With both passwords stored and mode 0 set, a mode change is saved directly instead of
		// opening a setup screen.
		sp.edit().putString(XmlTag.FIRST_USED.getDesc(), "used").putString(XmlTag.IS_USED.getDesc(), "FOF")
			.putString(XmlTag.KB_PWD.getDesc(), "x7Kp29qz").putString(XmlTag.PIC_PWD.getDesc(), "40_100-90_100-140_100-190_100-240_100")
			.putInt(XmlTag.CHECK_MODE.getDesc(), 0).commit();
		AlertDialog d = chooseMode(manage, 1);
		// This time the dialog closes and mode 1 is written.
		assertFalse(d.isShowing());
		assertEquals(1, sp.getInt(XmlTag.CHECK_MODE.getDesc(), 2));
		ListView list = (ListView) manage.findViewById(R.id.loginmanage_itemlist);
		assertEquals(manage.getString(R.string.loginmanageview_choosed_picpwd),
			((TextView) list.getChildAt(0).findViewById(R.id.loginmanageview_list_desc)).getText().toString());

		// After its 3-second delay the loader follows the saved mode and opens the picture screen
		// with state 0.
		LoaderView loader = Robolectric.buildActivity(LoaderView.class).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(loader).getNextStartedActivity();
		assertEquals(Log_PicPwd.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("state", 1));
	}

	@Test
	public void safeNumberSmsAsksForANumberFirst() {
		LoginManageView manage = Robolectric.buildActivity(LoginManageView.class).setup().get();
		((ListView) manage.findViewById(R.id.loginmanage_itemlist)).performItemClick(null, 3, 3);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(manage.getString(R.string.loginmanageview_safenumber_tip), ShadowToast.getTextOfLatestToast());
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());

		((EditText) d.findViewById(R.id.dialogview_set_email)).setText("13800000000");
		// With a number entered, the same button replaces the dialog with a new one, which is then
		// confirmed.
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertNotSame(d, ShadowAlertDialog.getLatestAlertDialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}

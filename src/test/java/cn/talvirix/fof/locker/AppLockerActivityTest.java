/*
 * Runs the app-lock list against a package manager that reports exactly one launcher app, MAIL.
 * Opening the activity shows a progress dialog while a loader thread fills adapter, then a
 * first-use warning dialog. Clicking a row toggles its lock and starts AppStartCheckService.
 * Pausing saves the choices to the lock preferences and lock.sp and starts the service again, and
 * a second open reads the saved state back.
 */
package cn.talvirix.fof.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.CheckBox;

import cn.talvirix.fof.R;
import cn.talvirix.fof.SdcardTest;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppLockerActivityTest extends SdcardTest {

	static final String MAIL = "com.example.mail";

	@Before
	public void setUp() {
		// Registering one ResolveInfo for MAIN with LAUNCHER is what gives the list a single row.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = MAIL;
		mail.activityInfo.name = MAIL + ".Main";
		mail.nonLocalizedLabel = "邮件";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, mail);
	}

	/** 打开程序锁，等加载线程读完程序列表 */
	private ActivityController<AppLockerActivity> open() throws InterruptedException {
		ActivityController<AppLockerActivity> controller = Robolectric.buildActivity(AppLockerActivity.class).setup();
		// Waits up to 250 × 20 ms = 5 s for adapter to appear. The main looper is idled each round
		// so that work the loader posts to the UI thread actually runs.
		for (int i = 0; i < 250 && controller.get().adapter == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return controller;
	}

	private boolean rowChecked(AppLockerActivity activity) {
		// Builds row 0 afresh from the adapter, so the checkbox shows the adapter's current data.
		return ((CheckBox) activity.adapter.getView(0, null, activity.appList)
				.findViewById(R.id.applocker_list_cb)).isChecked();
	}

	@Test
	public void picksAppsToLockAndSavesThemOnLeaving() throws Exception {
		ActivityController<AppLockerActivity> first = open();
		AppLockerActivity activity = first.get();
		// The progress dialog is the first dialog shown and must be hidden once loading has
		// finished.
		Dialog waiting = ShadowDialog.getShownDialogs().get(0);
		assertTrue(waiting instanceof ProgressDialog);
		assertFalse(waiting.isShowing());
		assertEquals(1, activity.appList.getAdapter().getCount());
		assertFalse(rowChecked(activity));
		assertTrue(activity.warningDialog.isShowing());
		// The warning box is ticked before closing; the second open then expects no warning
		// dialog.
		activity.warningCheckBox.setChecked(true);
		activity.warningDialog.findViewById(R.id.daw_btn).performClick();
		assertFalse(activity.warningDialog.isShowing());

		activity.appList.performItemClick(null, 0, 0);
		assertEquals(AppStartCheckService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		// Pausing saves MAIL mapped to false, writes lock.sp on the sdcard, and starts the check
		// service a second time.
		first.pause();
		assertEquals(Collections.singletonMap(MAIL, false), activity.getSharedPreferences("lock", 0).getAll());
		assertTrue(new File("/sdcard/.fof/lock.sp").isFile());
		assertEquals(AppStartCheckService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

		ActivityController<AppLockerActivity> again = open();
		assertNull(again.get().warningDialog);
		// The row comes back checked from the saved state.
		assertTrue(rowChecked(again.get()));
		again.get().appList.performItemClick(null, 0, 0);
		again.pause();
		// Clicking the checked row unlocks it, and after pause the preferences are empty, so an
		// unlocked app has no key at all.
		assertTrue(again.get().getSharedPreferences("lock", 0).getAll().isEmpty());
	}
}

/*
 * Tests the uninstall guard. A boot-completed broadcast to BootReceiver starts
 * UninstallCheckService, and while that service lives it opens UninstallWarningActivity when the
 * package installer is the foreground task. front replaces the running-task list that the
 * ActivityManager shadow reports. nextSecond advances the main looper by one second and returns
 * the next started activity, so each call observes one step of the check. The second test fixes
 * the rule: one warning each time the installer arrives in front, and none after the service is
 * destroyed.
 */
package cn.talvirix.fof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cn.talvirix.fof.locker.UninstallWarningActivity;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UninstallCheckServiceTest {

	static final String INSTALLER = "com.android.packageinstaller";

	/** 让 pkg 成为前台任务 */
	public static void front(String pkg) {
		// Only topActivity is filled in, and the list is replaced rather than extended, so after
		// each call exactly one task is in front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	private Intent nextSecond() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void installerInFrontOpensWarningAndButtonsCloseIt() {
		Application app = RuntimeEnvironment.getApplication();
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(UninstallCheckService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		front(INSTALLER);
		ServiceController<UninstallCheckService> service = Robolectric.buildService(UninstallCheckService.class).create();
		Intent warning = nextSecond();
		assertEquals(UninstallWarningActivity.class.getName(), warning.getComponent().getClassName());
		// The flag is required because the warning is started from a service context, not from an
		// activity.
		assertTrue((warning.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		service.destroy();

		// Continue only finishes the warning and starts nothing, which leaves the uninstall free
		// to go on.
		UninstallWarningActivity goOn = Robolectric.buildActivity(UninstallWarningActivity.class, warning).setup().get();
		goOn.findViewById(R.id.uninstall_btnContinue).performClick();
		assertTrue(goOn.isFinishing());
		assertNull(shadowOf(goOn).getNextStartedActivity());

		// Cancel also finishes the warning, passes the installer package to
		// killBackgroundProcesses (which is what the shadow's background package records), and
		// opens the home screen.
		UninstallWarningActivity cancel = Robolectric.buildActivity(UninstallWarningActivity.class, warning).setup().get();
		cancel.findViewById(R.id.uninstall_btnCancel).performClick();
		assertTrue(cancel.isFinishing());
		assertEquals(INSTALLER, shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
		assertTrue(shadowOf(cancel).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void warnsOnceEachTimeInstallerComesToFrontAndStopsWhenDestroyed() {
		front(INSTALLER);
		ServiceController<UninstallCheckService> service = Robolectric.buildService(UninstallCheckService.class).create();
		assertNotNull(nextSecond());
		// A second step with the installer still in front gives nothing, because the warning fires
		// when the installer arrives, not while it stays in front.
		assertNull(nextSecond());
		// 警告本身在前台，继续卸载后安装器回到前台：不再警告
		front(RuntimeEnvironment.getApplication().getPackageName());
		assertNull(nextSecond());
		front(INSTALLER);
		assertNull(nextSecond());
		// Moving another app to the front clears that state, so the installer's next arrival warns
		// again.
		front("com.android.launcher");
		assertNull(nextSecond());
		front(INSTALLER);
		assertNotNull(nextSecond());

		// Once the service is destroyed the check must stop: the same launcher-then-installer
		// sequence that warned above now starts nothing.
		service.destroy();
		front("com.android.launcher");
		nextSecond();
		front(INSTALLER);
		assertNull(nextSecond());
	}
}

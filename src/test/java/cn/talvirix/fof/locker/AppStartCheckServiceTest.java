/*
 * Runs AppStartCheckService for real on its background timer. The lock preferences and the front
 * helper make a locked package appear to be in the foreground. The tests then poll the application
 * for the verification screen it starts, chosen by CHECK_MODE. Once the app is unlocked, by
 * unlockAll or by entering the right keyboard password, coming back to it must not prompt again.
 */
package cn.talvirix.fof.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import cn.talvirix.fof.R;

import cn.talvirix.fof.data.Class_Relative;
import cn.talvirix.fof.login.Log_CheckKbpwd;
import cn.talvirix.fof.login.Log_PicPwd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static cn.talvirix.fof.UninstallCheckServiceTest.front;

@RunWith(RobolectricTestRunner.class)
public class AppStartCheckServiceTest {

	static final String LOCKED = "com.example.mail";

	/**
	 * Created in startWithLockedInFront and destroyed after every test, so no service thread keeps
	 * running into the next one.
	 */
	private ServiceController<AppStartCheckService> service;

	/** 锁定 LOCKED 并让它在前台，按验证方式 checkMode 启动检测服务 */
	private void startWithLockedInFront(int checkMode) {
		Application app = RuntimeEnvironment.getApplication();
		// In the lock preferences, a false value marks the package as locked.
		app.getSharedPreferences("lock", 0).edit().putBoolean(LOCKED, false).commit();
		app.getSharedPreferences(Class_Relative.XmlTag.SETTING.getDesc(), 0).edit()
				.putInt(Class_Relative.XmlTag.CHECK_MODE.getDesc(), checkMode).commit();
		front(LOCKED);
		// startCommand(0, 1) delivers one start command, which begins the periodic check.
		service = Robolectric.buildService(AppStartCheckService.class).create().startCommand(0, 1);
	}

	/** 检测任务在后台线程里真实地每秒运行一次，这里最多等 millis 毫秒 */
	private Intent startedWithin(long millis) throws InterruptedException {
		// Polls every 20 ms until an activity start appears or millis runs out, and returns null
		// on timeout. The looper is idled so that starts posted to the main thread are recorded.
		long end = System.currentTimeMillis() + millis;
		Intent started;
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (started == null && System.currentTimeMillis() < end);
		return started;
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	@Test
	public void lockedAppInFrontAsksOnceAndNotAfterUnlock() throws Exception {
		startWithLockedInFront(1);
		Intent check = startedWithin(5000);
		// CHECK_MODE 1 selects the picture check, in state 0.
		assertEquals(Log_PicPwd.class.getName(), check.getComponent().getClassName());
		assertEquals(0, check.getIntExtra("state", -1));
		// NEW_TASK is required because the start comes from a service context, not an activity.
		assertTrue((check.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// While the locked app stays in front, it is asked for only once.
		assertNull(startedWithin(1200));

		AppStartCheckService.unlockAll();
		front("com.example.other");
		// Another package takes the front first, and any start this causes is drained, so the
		// final null applies only to the return to LOCKED.
		startedWithin(1200);
		front(LOCKED);
		assertNull(startedWithin(1200));
	}

	@Test
	public void keyboardCheckOpensAndRightPasswordUnlocks() throws Exception {
		// CHECK_MODE 0 selects the keyboard password screen instead.
		startWithLockedInFront(0);
		Intent check = startedWithin(5000);
		assertEquals(Log_CheckKbpwd.class.getName(), check.getComponent().getClassName());

		RuntimeEnvironment.getApplication().getSharedPreferences(Class_Relative.XmlTag.SETTING.getDesc(), 0).edit()
				.putString(Class_Relative.XmlTag.KB_PWD.getDesc(), "k7Rw2q9Z").commit();
		Log_CheckKbpwd screen = Robolectric.buildActivity(Log_CheckKbpwd.class, check).setup().get();
		EditText pwd = (EditText) screen.findViewById(R.id.checkkbpwd_pwd);
		pwd.setText("k7Rw2q9Z");
		pwd.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// A correct password sets LOCKED's lockMap entry to true, which stops further prompts.
		assertEquals(Boolean.TRUE, AppStartCheckService.lockMap.get(LOCKED));
		front("com.example.other");
		startedWithin(1200);
		front(LOCKED);
		assertNull(startedWithin(1200));
	}
}

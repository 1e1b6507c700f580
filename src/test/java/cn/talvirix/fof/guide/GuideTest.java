/*
 * Builds each first-run guide screen on its own and clicks its buttons. It checks which screen
 * each button starts, that every click finishes the current screen, and that the last step hands
 * off to login settings.
 */
package cn.talvirix.fof.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.talvirix.fof.LoginManageView;
import cn.talvirix.fof.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	/** 在引导页上点按钮，返回打开的界面；引导页随之关闭 */
	private Intent click(Class<? extends Activity> step, int button) {
		// Each call builds a new screen, so the started intent read back belongs to this click
		// alone.
		Activity a = Robolectric.buildActivity(step).setup().get();
		a.findViewById(button).performClick();
		assertTrue(a.isFinishing());
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void nextAndPreviousMoveThroughTheSteps() {
		// next moves forward: 0 to 1, and 1 to 2.
		assertEquals(Guide_1.class.getName(), click(Guide_0.class, R.id.btn_guide_0_next).getComponent().getClassName());
		assertEquals(Guide_2.class.getName(), click(Guide_1.class, R.id.btn_guide_1_next).getComponent().getClassName());
		// post moves back one step: 1 to 0, and 2 to 1.
		assertEquals(Guide_0.class.getName(), click(Guide_1.class, R.id.btn_guide_1_post).getComponent().getClassName());
		assertEquals(Guide_1.class.getName(), click(Guide_2.class, R.id.btn_guide_2_post).getComponent().getClassName());
	}

	@Test
	public void lastStepOpensLoginSettingsInFirstUseMode() {
		Intent i = click(Guide_2.class, R.id.btn_guide_2_next);
		assertEquals(LoginManageView.class.getName(), i.getComponent().getClassName());
		// state 1 opens LoginManageView in first-use mode, and a toast asks the user to set a
		// login password first.
		assertEquals(1, i.getIntExtra("state", 0));
		assertEquals("首次使用，请先设置登录密码", ShadowToast.getTextOfLatestToast());
	}
}

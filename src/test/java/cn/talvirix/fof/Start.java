/*
 * Follows the chain of activities that starts from the launcher intent, building each one in turn
 * until a screen starts nothing further. It then walks that last screen's view tree depth first
 * and prints the text of each visible text view. External storage is mounted at /sdcard the same
 * way SdcardTest does it, but nothing is deleted before or after.
 */
package cn.talvirix.fof;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * 启动：像桌面那样用启动意图打开程序，等加载界面的 3 秒过去，打印程序到达的界面（类名和界面上的文字）。
 * 不在平常的测试中运行，用 README 的 Start 命令单独运行。
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = null;
		// Each pass builds the activity the current intent names and runs 3 seconds of the main
		// looper's delayed work, such as a loading timer. It then takes whatever activity that
		// screen started. A null next intent ends the loop, leaving screen as the last activity
		// built.
		while (intent != null) {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(c, intent).setup().get();
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			intent = shadowOf(screen).getNextStartedActivity();
		}
		System.out.println("界面: " + screen.getClass().getName());
		print(screen.getWindow().getDecorView());
	}

	/**
	 * Stops at any view that is not VISIBLE, so the children of a hidden group are skipped as
	 * well. TextView subclasses such as buttons and edit fields are printed as text.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}

/*
 * Shared base for the encryption tests. Each test gets a fresh /sdcard/crypt/ folder, which is
 * deleted again afterwards. Helpers write and compare files of generated bytes, pump the main
 * looper until a background result appears, and drive the latest dialog. encrypt builds the intent
 * the encrypt-list screen expects, giving every path the same folder id, and encryptList waits
 * until that screen reports success.
 */
package cn.talvirix.fof;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.view.View;

import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.explorer.Act_Encrypt_File_List;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** 加密相关测试的公共部分：/sdcard 下的测试文件、等待后台线程、对话框操作 */
public abstract class CryptTestBase extends SdcardTest {
	protected static final String DIR = "/sdcard/crypt/";

	@Before
	public void setUpSdcard() {
		// Cleaning before as well as after removes leftovers from a test that stopped midway.
		clean();
		new File(DIR).mkdirs();
	}

	@After
	public void tearDownSdcard() {
		clean();
	}

	private static void clean() {
		Class_FileHelper.delDataDir(DIR);
	}

	protected static byte[] bytes(int size, int seed) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			// Repeatable content: for seed 2, byte 0 is 2 and byte 1 is 33; the i >> 9 term shifts
			// the pattern every 512 bytes, so long blocks do not simply repeat.
			b[i] = (byte) (i * 31 + seed + (i >> 9));
		}
		return b;
	}

	protected static String write(String name, byte[] data) throws Exception {
		File f = new File(DIR + name);
		// Creates any subfolders, so names such as d1/sub/b.bin work.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f.getPath();
	}

	protected static boolean same(String path, byte[] data) throws Exception {
		// Returns false when the path is missing or is a folder, instead of throwing.
		return new File(path).isFile() && Arrays.equals(data, Files.readAllBytes(Paths.get(path)));
	}

	/** 让主线程处理消息，直到条件成立 */
	protected static void waitFor(Callable<Boolean> cond) throws Exception {
		// Up to 3000 rounds of about 10 ms, roughly 30 seconds, with the main looper idled each
		// round so posted results are delivered.
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
			Thread.sleep(10);
		}
		// Fails the test when the condition never holds.
		assertTrue("timed out", false);
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static void button(int which) {
		dialog().getButton(which).performClick();
		// Idling after the click lets the work posted by the click run before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the latest dialog's custom view to be the EditText itself.
	 */
	protected static void input(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
	}

	/** 列表排好版后取第 position 行 */
	protected static View row(ListView lv, int position) {
		// A fixed 480 by 4000 pixel layout makes the list create its row views; children are
		// indexed from the first visible row.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	protected static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** 用加密列表界面加密，等到出现结果 */
	protected static Act_Encrypt_File_List encryptList(Intent intent) throws Exception {
		final Act_Encrypt_File_List act = Robolectric.buildActivity(Act_Encrypt_File_List.class, intent).setup().get();
		final String done = act.getString(R.string.act_encrypt_file_list_encode_ok);
		// Polls until the info text equals the encode-ok string.
		waitFor(() -> done.equals(((android.widget.TextView) act.findViewById(R.enl.enlinfo)).getText().toString()));
		return act;
	}

	protected static Act_Encrypt_File_List encrypt(int type, String pass, int folder, String... paths) throws Exception {
		ArrayList<Integer> types = new ArrayList<Integer>();
		for (String p : paths) {
			// One entry per path, all with the same folder id.
			types.add(folder);
		}
		Intent intent = new Intent().putStringArrayListExtra("list", new ArrayList<String>(Arrays.asList(paths)))
				.putIntegerArrayListExtra("type", types).putExtra("encrypt_type", type).putExtra("pass", pass);
		return encryptList(intent);
	}
}

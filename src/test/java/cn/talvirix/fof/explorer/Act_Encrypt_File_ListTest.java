/*
 * Drives Act_Encrypt_File_List, which reads a list of paths, a matching type list and an
 * encrypt_type from its intent, and shows one Class_Encrypt_File_Info per path. In these tests an
 * item's state is 0 until it finishes, 2 when done and 3 when failed, and error_code holds the
 * Encrypter's code, so a missing file gives state 3 with code 2. An intent without a list makes
 * the screen finish during create.
 */
package cn.talvirix.fof.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cn.talvirix.fof.CryptTestBase;
import cn.talvirix.fof.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Act_Encrypt_File_ListTest extends CryptTestBase {

	private static Class_Encrypt_File_Info item(Act_Encrypt_File_List act, int i) {
		return (Class_Encrypt_File_Info) ((ListView) act.findViewById(R.enl.encrypt_list)).getItemAtPosition(i);
	}

	@Test
	public void aMissingFileIsShownAsFailed() throws Exception {
		Act_Encrypt_File_List act = encrypt(2, null, 2, DIR + "gone.txt");
		assertEquals(3, item(act, 0).state);
		assertEquals(2, item(act, 0).error_code);
	}

	@Test
	public void noListClosesTheScreen() {
		assertTrue(Robolectric.buildActivity(Act_Encrypt_File_List.class, new Intent()).create().get().isFinishing());
	}

	@Test
	public void aBatchGoesOnAfterAPause() throws Exception {
		Intent intent = new Intent().putStringArrayListExtra("list",
				new ArrayList<String>(Arrays.asList(write("a.txt", bytes(100000, 1)), write("b.txt", bytes(100000, 2)))))
				.putIntegerArrayListExtra("type", new ArrayList<Integer>(Arrays.asList(2, 2))).putExtra("encrypt_type", 2);
		ActivityController<Act_Encrypt_File_List> c = Robolectric.buildActivity(Act_Encrypt_File_List.class, intent).create().start().resume();
		final Act_Encrypt_File_List act = c.get();
		// Runs main-looper tasks one at a time until item 0 leaves state 0, giving up after 3000
		// tries of 10 ms each, so the pause arrives while the second file is still pending.
		for (int i = 0; i < 3000 && item(act, 0).state == 0; i++) { // 只让主线程送出第一项
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(10);
		}
		// A full pause, stop, restart and resume cycle must not lose the rest of the batch: both
		// items must end done, and the source b.txt is gone after encryption.
		c.pause().stop().restart().start().resume();
		final String done = act.getString(R.string.act_encrypt_file_list_encode_ok);
		waitFor(() -> done.equals(((TextView) act.findViewById(R.enl.enlinfo)).getText().toString()));
		assertEquals(2, item(act, 0).state);
		assertEquals(2, item(act, 1).state);
		assertFalse(new File(DIR + "b.txt").exists());
	}
}

/*
 * Checks that the log screen shows each line written by Class_Relative.LogA, and that menu item 1
 * empties the log file without removing it.
 */
package cn.talvirix.fof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.data.Class_Relative;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogViewTest {
	static final String LOG = "/data/data/cn.talvirix.fof/databases/log.txt";

	@After
	public void tearDown() {
		Class_FileHelper.delDataFile(LOG);
	}

	@Test
	public void showsLoggedLinesAndMenuEmptiesTheLog() {
		Class_FileHelper.delDataFile(LOG);
		Class_Relative.LogA("第一行");
		Class_Relative.LogA("第二行");
		LogView log = Robolectric.buildActivity(LogView.class).setup().get();
		TextView text = (TextView) log.findViewById(R.id.show_log);
		// Each entry is a non-blank stamp, a space, "|", the message and CRLF; (?s) lets the
		// pattern run across both lines.
		assertTrue(text.getText().toString().matches("(?s)\\S+ \\|第一行\r\n\\S+ \\|第二行\r\n"));

		shadowOf(log).clickMenuItem(1);
		assertEquals("日志已清空", text.getText().toString());
		assertEquals(0, new File(LOG).length());
		// The file stays at zero length, while the view shows a fixed message instead of an empty
		// page.
		assertTrue(new File(LOG).exists());
	}
}

/*
 * Drives the file search screen under Robolectric. Files written beforehand are scanned into an
 * expandable list grouped by type, and the tests then open files, delete them and pass them on to
 * encryption. They also check the rolling list of scanned folders and stop a scan by confirming
 * quit. The scan runs off the main thread and posts its steps to fs.handler. Because of that, each
 * test polls before asserting: either until the list view turns visible or until the fs.findfile
 * step is queued.
 */
package cn.talvirix.fof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.talvirix.fof.data.Class_DBManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileSearchViewTest extends CryptTestBase {

	/**
	 * Reads the "group" entry of the map behind group g; the tests rely on its label ending in a
	 * bracketed count such as "[2]".
	 */
	private static String group(ExpandableListAdapter a, int g) {
		return ((Map<?, ?>) a.getGroup(g)).get("group").toString();
	}

	@Test
	public void searchOpenDeleteAndEncrypt() throws Exception {
		write("a.mp3", bytes(10, 1));
		write("b.MP3", bytes(10, 2));
		String txt = write("sub/c.txt", bytes(10, 3));
		write("d.bin", bytes(10, 4));
		final FileSearchView fs = Robolectric.buildActivity(FileSearchView.class).setup().get();
		final ExpandableListView lv = (ExpandableListView) fs.findViewById(R.id.filesearch_main_list_view);
		waitFor(() -> lv.getVisibility() == View.VISIBLE);
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		// Four files give two groups. a.mp3 and b.MP3 share the first group ([2]) despite the case
		// of their extension, c.txt makes the second ([1]), and d.bin is not counted at all.
		assertEquals(2, a.getGroupCount());
		assertTrue(group(a, 0).endsWith("[2]"));
		assertTrue(group(a, 1).endsWith("[1]"));

		// With nothing ticked, Encrypt only shows a no-selection toast.
		fs.findViewById(R.id.filesearch_main_button_Encrypt).performClick();
		assertEquals(fs.getString(R.string.filesearch_No_Selected), ShadowToast.getTextOfLatestToast());

		lv.expandGroup(0);
		String mp3 = ((FileSearchView.FileInfo) a.getChild(0, 0)).filepath;
		// Flat position 1 is the first child of the expanded group 0, since position 0 is the
		// group header, so both clicks act on the mp3 file.
		lv.performItemClick(null, 1, 0);
		choose(0);
		Intent open = next(fs);
		assertEquals("audio/*", open.getType());
		assertEquals("file://" + mp3, open.getDataString());
		lv.performItemClick(null, 1, 0);
		choose(1);
		// Option 1 removes the file from disk and the group label drops from [2] to [1].
		assertFalse(new File(mp3).exists());
		assertTrue(group(a, 0).endsWith("[1]"));

		// Ticking the checkbox in the child view of group 1 selects c.txt, the only file there.
		a.getChildView(1, 0, false, null, lv).findViewById(R.id.filesearch_chk).performClick();
		fs.findViewById(R.id.filesearch_main_button_Encrypt).performClick();
		choose(2);
		button(AlertDialog.BUTTON_NEGATIVE);
		// 取消后再打开，确定的是默认选中的第一种
		fs.findViewById(R.id.filesearch_main_button_Encrypt).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		Intent go = next(fs);
		// The list extra carries the path and the type extra carries 2, the same value
		// SelectByFileType("2") later finds.
		assertEquals(Arrays.asList(txt), go.getStringArrayListExtra("list"));
		assertEquals(Arrays.asList(2), go.getIntegerArrayListExtra("type"));
		assertEquals(1, go.getIntExtra("encrypt_type", 0));
		assertTrue(fs.isFinishing());
		// Running the encryption removes the plain file and stores a row with the original path in
		// column 1 and the encrypt type "1" in column 5.
		encryptList(go);
		assertFalse(new File(txt).exists());
		Cursor c = new Class_DBManager(fs).SelectByFileType("2");
		assertTrue(c.moveToFirst());
		assertEquals(txt, c.getString(1));
		assertEquals("1", c.getString(5));
		c.close();
	}

	/**
	 * Makes twenty folders under DIR and starts the activity without setup(). It then sleeps in 10
	 * ms steps, at most 3000 times (about 30 s), until the scan's first step is queued on the
	 * handler. Returning at that point lets callers act while the scan is still under way.
	 */
	private static FileSearchView scanTwentyFolders() throws Exception {
		for (int i = 0; i < 20; i++) {
			new File(DIR + i).mkdirs();
		}
		FileSearchView fs = Robolectric.buildActivity(FileSearchView.class).create().start().resume().get();
		// 主线程尚未运行，扫描的第一步已排队
		for (int i = 0; i < 3000 && !fs.handler.hasCallbacks(fs.findfile); i++) {
			Thread.sleep(10);
		}
		return fs;
	}

	@Test
	public void scanListShowsLast18FoldersOnce() throws Exception {
		final FileSearchView fs = scanTwentyFolders();
		waitFor(() -> fs.findViewById(R.id.filesearch_main_list_view).getVisibility() == View.VISIBLE);
		String[] lines = ((TextView) fs.findViewById(R.id.filesearch_main_text_scaning_list)).getText().toString().split("\n");
		// Twenty folders are scanned but the text keeps only the last 18 lines, and the set size
		// proves no folder name appears twice.
		assertEquals(18, lines.length);
		assertEquals(18, new HashSet<String>(Arrays.asList(lines)).size());
	}

	@Test
	public void quitStopsScan() throws Exception {
		FileSearchView fs = scanTwentyFolders();
		fs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// 确定排在第一步之后：执行它时，下一步的消息正在队列中
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The wait gives the scan thread time to post its next step before the main looper is
		// drained.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fs.isFinishing());
		assertEquals(View.GONE, fs.findViewById(R.id.filesearch_main_list_view).getVisibility());
	}
}

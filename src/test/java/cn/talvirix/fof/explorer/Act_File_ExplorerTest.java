/*
 * Drives the file explorer with Robolectric over files the helpers write, which appear inside a
 * folder named crypt. The list screen's add button starts the explorer. In the explorer, clicking
 * a folder row descends and pushes a breadcrumb onto the first list, and back pops one. The
 * options items FIRST, FIRST+1 and FIRST+2 clear the ticks, tick every row and submit the ticked
 * rows. Submitting leads through a type dialog and a password dialog to an intent that encryptList
 * carries out. In scan mode, submitting saves the ticked folders instead.
 */
package cn.talvirix.fof.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.talvirix.fof.CryptTestBase;
import cn.talvirix.fof.EncryptedListView;
import cn.talvirix.fof.R;
import cn.talvirix.fof.data.Class_DBManager;
import cn.talvirix.fof.data.Class_Relative;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Act_File_ExplorerTest extends CryptTestBase {

	/**
	 * Ticks an entry by clicking the checkbox in its row, the same way a user would. If no row's
	 * fileName matches, it throws with the name as the message.
	 */
	private static void tick(ListView lv, String name) {
		for (int i = 0; i < lv.getCount(); i++) {
			if (((Class_File_Info) lv.getItemAtPosition(i)).fileName.equals(name)) {
				row(lv, i).findViewById(R.file_info.chk_check).performClick();
				return;
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * Returns the adapter position of the first row named name, or -1 if there is none. The
	 * ordering and navigation checks below depend on these positions.
	 */
	private static int find(ListView lv, String name) {
		for (int i = 0; i < lv.getCount(); i++) {
			if (((Class_File_Info) lv.getItemAtPosition(i)).fileName.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void encryptFromFolder() throws Exception {
		byte[] a = bytes(5000, 1);
		write("a.txt", a);
		// Writing into sub/ creates sub as a folder, so crypt holds one folder and two plain
		// files.
		write("sub/b.mp3", bytes(70000, 2));
		write("c.jpg", bytes(10, 3));
		// The folderid 1 reappears in the type extra and in the SelectByFileType("1") query
		// further down.
		Intent start = new Intent().putExtra("folderid", 1).putExtra("foldername", "照片");
		EncryptedListView list = Robolectric.buildActivity(EncryptedListView.class, start).setup().get();
		assertEquals(View.VISIBLE, list.findViewById(R.id.encryptedfilelist_add_file_layout).getVisibility());
		list.findViewById(R.id.encryptedfilelist_add_file).performClick();

		Act_File_Explorer fe = Robolectric.buildActivity(Act_File_Explorer.class, next(list)).setup().get();
		ListView crumbs = (ListView) fe.findViewById(R.fe.lv1);
		ListView files = (ListView) fe.findViewById(R.fe.lv2);
		// The root listing leaves out .fof, the folder lock.sp is written to in the app-lock
		// tests.
		assertEquals(-1, find(files, ".fof"));
		files.performItemClick(row(files, find(files, "crypt")), find(files, "crypt"), 0);
		// Entering crypt from the root leaves two breadcrumbs: root and crypt.
		assertEquals(2, crumbs.getAdapter().getCount());
		// 文件夹在前，按名称排序
		assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(find(files, "sub"), find(files, "a.txt"), find(files, "c.jpg")));
		// Back pops one breadcrumb and shows the root again rather than finishing.
		fe.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, crumbs.getAdapter().getCount());
		// Clicking breadcrumb 0 also returns to the root, so crypt can be entered again for the
		// selection steps.
		crumbs.performItemClick(null, 0, 0);
		files.performItemClick(row(files, find(files, "crypt")), find(files, "crypt"), 0);

		// FIRST+1 ticks every row; row 2 is c.jpg, the last entry in crypt's sorted listing.
		shadowOf(fe).clickMenuItem(Menu.FIRST + 1);
		assertTrue(((android.widget.CheckBox) row(files, 2).findViewById(R.file_info.chk_check)).isChecked());
		// FIRST clears every tick, so the following submit only reports that nothing is selected.
		shadowOf(fe).clickMenuItem(Menu.FIRST);
		shadowOf(fe).clickMenuItem(Menu.FIRST + 2);
		assertEquals(fe.getString(R.string.file_select_none_select), ShadowToast.getTextOfLatestToast());

		tick(files, "sub");
		tick(files, "a.txt");
		shadowOf(fe).clickMenuItem(Menu.FIRST + 2);
		choose(2);
		button(AlertDialog.BUTTON_POSITIVE);
		// The first positive accepts the chosen type and opens the password dialog. The second,
		// with the field still empty, is refused with a toast and leaves the dialog showing.
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(fe.getString(R.string.encryptedlistview_input_pwd), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog().isShowing());
		input("pw");
		button(AlertDialog.BUTTON_POSITIVE);

		Intent go = next(fe);
		// Dialog index 2 arrives as encrypt_type 3, because the types are counted from 1. The
		// typed password is passed as plain text in pass.
		assertEquals(3, go.getIntExtra("encrypt_type", 0));
		assertEquals("pw", go.getStringExtra("pass"));
		// type holds one entry per picked item, here the sub folder and a.txt.
		assertEquals(Arrays.asList(1, 1), go.getIntegerArrayListExtra("type"));
		encryptList(go);
		// After encryptList, the picked file and the whole picked folder are gone, while the
		// unticked c.jpg is left in place.
		assertFalse(new File(DIR + "a.txt").exists());
		assertFalse(new File(DIR + "sub").exists());
		assertTrue(new File(DIR + "c.jpg").exists());
		// There is one row per picked item. Column 2 is a stored path that must exist, and column
		// 6 holds the MD5 of the password, not the password itself.
		Cursor c = new Class_DBManager(fe).SelectByFileType("1");
		assertEquals(2, c.getCount());
		while (c.moveToNext()) {
			assertTrue(new File(c.getString(2)).exists());
			assertEquals(Class_Relative.md5("pw"), c.getString(6));
		}
		c.close();

		// Reopening the list with the same start intent must show both new entries.
		list = Robolectric.buildActivity(EncryptedListView.class, start).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.encryptedfilelist_itemlist);
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals(2, lv.getAdapter().getCount());
	}

	@Test
	public void scanModeSavesPickedFolders() throws Exception {
		// A plain file next to a folder shows that scan mode lists folders only.
		write("a.txt", new byte[1]);
		new File(DIR + "music").mkdirs();
		Act_File_Explorer fe = Robolectric.buildActivity(Act_File_Explorer.class,
				new Intent().putExtra("scan", true)).setup().get();
		ListView files = (ListView) fe.findViewById(R.fe.lv2);
		files.performItemClick(row(files, find(files, "crypt")), find(files, "crypt"), 0);
		assertEquals(-1, find(files, "a.txt"));
		tick(files, "music");
		// In scan mode, submit saves the ticked folder paths, which
		// Class_File_Relative-independent getScanPath reads back, and then finishes the explorer.
		shadowOf(fe).clickMenuItem(Menu.FIRST + 2);
		assertEquals(Arrays.asList(DIR + "music"), Class_Relative.getScanPath(fe));
		assertTrue(fe.isFinishing());
	}

	@Test
	public void typeDialogAndFolderPicks() throws Exception {
		// a is a text prefix of ab, so these two folders check that selection matches whole path
		// segments.
		new File(DIR + "a").mkdirs();
		new File(DIR + "ab").mkdirs();
		Act_File_Explorer fe = Robolectric.buildActivity(Act_File_Explorer.class).setup().get();
		ListView files = (ListView) fe.findViewById(R.fe.lv2);
		files.performItemClick(null, find(files, "crypt"), 0);
		tick(files, "ab");
		tick(files, "a"); // 选 a 不去掉 ab
		shadowOf(fe).clickMenuItem(Menu.FIRST + 2);
		choose(2); // 选第三种后取消，再打开时按显示的第一种加密
		button(AlertDialog.BUTTON_NEGATIVE);
		// After a cancel, reopening and confirming at once must give type 1, the first option
		// shown.
		shadowOf(fe).clickMenuItem(Menu.FIRST + 2);
		button(AlertDialog.BUTTON_POSITIVE);
		Intent go = next(fe);
		assertEquals(1, go.getIntExtra("encrypt_type", 0));
		// list holds full paths in the order they were ticked.
		assertEquals(Arrays.asList(DIR + "ab", DIR + "a"), go.getStringArrayListExtra("list"));
	}

	@Test
	public void backRestoresTheRowEachFolderWasLeftAt() throws Exception {
		// Thirty folders, each with a child s, make crypt's listing long enough to start row 20 at
		// the top of a 200-pixel viewport.
		for (int i = 10; i < 40; i++) {
			new File(DIR + "d" + i + "/s").mkdirs();
		}
		Act_File_Explorer fe = Robolectric.buildActivity(Act_File_Explorer.class).setup().get();
		ListView crumbs = (ListView) fe.findViewById(R.fe.lv1);
		ListView files = (ListView) fe.findViewById(R.fe.lv2);
		files.performItemClick(null, find(files, "crypt"), 0);
		files.setSelection(20);
		// Robolectric does no layout by itself. Measuring and laying out the list is what lets
		// setSelection show up in getFirstVisiblePosition.
		files.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		files.layout(0, 0, 480, 200);
		assertEquals(20, files.getFirstVisiblePosition());
		// Firing the idle scroll callback by hand is what makes the explorer store row 20 as
		// crypt's position.
		shadowOf(files).getOnScrollListener().onScrollStateChanged(files, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		files.performItemClick(null, find(files, "d25"), 0);
		files.performItemClick(null, find(files, "s"), 0); // 未滚动就进下一层：d25 记第0行
		// Breadcrumbs are maps, and index 2 is d25 (after root and crypt). Its pos is 0 because no
		// idle scroll happened inside d25.
		assertEquals(0, ((Map<?, ?>) crumbs.getItemAtPosition(2)).get("pos"));
		fe.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		fe.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		files.performItemClick(null, find(files, "d25"), 0);
		// Going back twice and entering d25 again pushes crypt's breadcrumb with the 20 stored
		// earlier.
		assertEquals(20, ((Map<?, ?>) crumbs.getItemAtPosition(1)).get("pos"));
	}
}

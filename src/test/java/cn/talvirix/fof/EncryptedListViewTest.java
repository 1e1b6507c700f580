/*
 * Tests of the encrypted file list for folder 2. They cover opening files of the three encryption
 * types, decrypting files and folders back in place, keeping a file whose bytes were damaged,
 * opening a file without an extension, and searching for a name that holds a quote, a tag and an
 * entity. Helpers show the list, click a row and pick open (0) or decrypt (1), wait for the next
 * started activity, and decrypt the first row while waiting for its toast.
 */
package cn.talvirix.fof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import cn.talvirix.fof.data.Class_DBManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EncryptedListViewTest extends CryptTestBase {
	private EncryptedListView list;
	private ListView lv;

	private void show() {
		// folderid 2 matches the folder id that every encrypt call here uses.
		list = Robolectric.buildActivity(EncryptedListView.class, new Intent().putExtra("folderid", 2)).setup().get();
		lv = (ListView) list.findViewById(R.id.encryptedfilelist_itemlist);
	}

	/** 点第 position 项，再选 打开(0) 或 解密(1) */
	private void act(int position, int action) {
		// Passing the laid-out row view gives the list's click handler a non-null view, as a real
		// tap would.
		lv.performItemClick(row(lv, position), position, position);
		choose(action);
	}

	private Intent opened() throws Exception {
		// Types 2 and 3 are first decrypted to a temporary copy, so their viewer intent arrives
		// later and must be waited for.
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		return next(list);
	}

	@Test
	public void openEncryptedFiles() throws Exception {
		byte[] b = bytes(100000, 2);
		encrypt(1, null, 2, write("a.jpg", bytes(10, 1)));
		encrypt(2, null, 2, write("b.txt", b));
		encrypt(3, "pw", 2, write("c.mp3", b));
		show();
		assertEquals(3, lv.getAdapter().getCount());

		act(0, 0);
		// Type 1 opens at once, pointing the viewer directly at the .fof file in the hidden
		// folder.
		Intent i = next(list);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("image/*", i.getType());
		assertTrue(i.getData().getPath().matches("/sdcard/\\.fof/\\w+\\.fof"));

		act(1, 0);
		i = opened();
		// The temporary copy keeps the original extension, which also decides the MIME type.
		assertEquals("file:///sdcard/.fof/tmp.txt", i.getDataString());
		assertEquals("text/plain", i.getType());
		assertTrue(same("/sdcard/.fof/tmp.txt", b));

		act(2, 0);
		input("bad");
		button(AlertDialog.BUTTON_POSITIVE);
		// A wrong password only toasts, and nothing is opened.
		assertEquals(list.getString(R.string.encryptedlistview_pwd_error), ShadowToast.getTextOfLatestToast());
		act(2, 0);
		input("pw");
		button(AlertDialog.BUTTON_POSITIVE);
		i = opened();
		assertEquals("file:///sdcard/.fof/tmp.mp3", i.getDataString());
		assertEquals("audio/*", i.getType());
		assertTrue(same("/sdcard/.fof/tmp.mp3", b));
		// Opening never removes entries from the list.
		assertEquals(3, lv.getAdapter().getCount());
	}

	/** 解密列表第 0 项，等到出现结果提示 */
	private String decryptFirst(String pass) throws Exception {
		// Resetting lets the waitFor below see this decrypt's toast rather than an older one.
		ShadowToast.reset();
		act(0, 1);
		if (pass != null) {
			input(pass);
		}
		button(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void decryptOneBack() throws Exception {
		byte[] b = bytes(100000, 5);
		for (int type = 1; type <= 3; type++) {
			write("f" + type + ".txt", b);
			write("d" + type + "/a.txt", bytes(10, type));
			write("d" + type + "/sub/b.bin", b);
			// Each call encrypts one file and one folder, and the folder holds a nested file.
			encrypt(type, type == 3 ? "pw" : null, 2, DIR + "f" + type + ".txt", DIR + "d" + type);
		}
		ArrayList<String> encs = new ArrayList<String>();
		Cursor c = new Class_DBManager(RuntimeEnvironment.getApplication()).SelectALL();
		while (c.moveToNext()) {
			// Column 2 holds the encrypted file's path.
			encs.add(c.getString(2));
		}
		// 校验值为原文件内容的 MD5
		c.moveToFirst();
		// %032x pads the hex digest to 32 characters, keeping the leading zeros that BigInteger
		// drops.
		assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b))), c.getString(4));
		c.close();
		show();
		// 依次为类型 1、2、3 的文件和文件夹
		for (int i = 0; i < encs.size(); i++) {
			// Each decrypt removes row 0, so the next row moves up; the first four rows (types 1
			// and 2) need no password, and the last two need pw.
			assertEquals("row " + i, list.getString(R.string.encryptedlistview_decode_ok), decryptFirst(i < 4 ? null : "pw"));
			// The encrypted copy is deleted once it has been decrypted.
			assertFalse(new File(encs.get(i)).exists());
		}
		for (int type = 1; type <= 3; type++) {
			assertTrue(same(DIR + "f" + type + ".txt", b));
			assertTrue(same(DIR + "d" + type + "/a.txt", bytes(10, type)));
			assertTrue(same(DIR + "d" + type + "/sub/b.bin", b));
		}
		assertEquals(0, new Class_DBManager(list).SelectALL().getCount());
	}

	@Test
	public void damagedFileIsKept() throws Exception {
		encrypt(2, null, 2, write("b.txt", bytes(100000, 5)));
		Cursor c = new Class_DBManager(RuntimeEnvironment.getApplication()).SelectALL();
		c.moveToFirst();
		String enc = c.getString(2);
		c.close();
		RandomAccessFile f = new RandomAccessFile(enc, "rw");
		// Flipping the lowest bit of byte 500 damages the content without changing the length.
		f.seek(500);
		int v = f.read();
		f.seek(500);
		f.write(v ^ 1);
		f.close();
		show();
		assertEquals(list.getString(R.string.encryptedlistview_decode_error), decryptFirst(null));
		// A decode error keeps both the encrypted file and its record.
		assertTrue(new File(enc).exists());
		assertEquals(1, new Class_DBManager(list).SelectALL().getCount());
	}

	@Test
	public void openFileWithoutExtension() throws Exception {
		byte[] b = bytes(1000, 3);
		encrypt(2, null, 2, write("readme", b));
		show();
		act(0, 0);
		// With no extension, the temporary copy is named just tmp.
		assertEquals("file:///sdcard/.fof/tmp", opened().getDataString());
		assertTrue(same("/sdcard/.fof/tmp", b));
	}

	@Test
	public void searchShowsNamesAsTheyAre() throws Exception {
		// The name mixes an apostrophe, a tag and an entity, and the row must show it literally.
		String name = "it's <b>&amp; a.txt";
		encrypt(2, null, 2, write(name, bytes(10, 1)));
		// to_search is passed instead of folderid, and the list shows only matching names.
		list = Robolectric.buildActivity(EncryptedListView.class, new Intent().putExtra("to_search", "it's")).setup().get();
		lv = (ListView) list.findViewById(R.id.encryptedfilelist_itemlist);
		assertEquals(1, lv.getAdapter().getCount());
		Spanned shown = (Spanned) ((TextView) row(lv, 0).findViewById(R.id.enyFileName)).getText();
		assertEquals(name, shown.toString());
		// Exactly one color span covers the first four characters, the matched "it's".
		assertEquals(1, shown.getSpans(0, 4, ForegroundColorSpan.class).length);
		// The path line shows the file's folder with its trailing slash.
		assertEquals(DIR, ((TextView) row(lv, 0).findViewById(R.id.enyFilePath)).getText().toString());
	}
}

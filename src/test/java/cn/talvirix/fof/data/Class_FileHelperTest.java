/*
 * Tests backup archives and restore. zipFile packs a folder into a /sdcard/404backup…4fbu file,
 * and unzipFile must restore its files and subfolders, while junk or empty input must throw
 * IOException. The import test exports two databases and two preference files, wipes them all, and
 * then expects importDB to bring back the rows and each preference with its type. The imported
 * preferences must replace the current ones, not merge with them.
 */
package cn.talvirix.fof.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import cn.talvirix.fof.SdcardTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Class_FileHelperTest extends SdcardTest {

	private static void write(String path, String text) throws IOException {
		Class_FileHelper.createDataFile(path);
		FileOutputStream out = new FileOutputStream(path);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	@Test
	public void zipAndUnzipRoundTripAndRefuseBadArchives() throws Exception {
		write("/sdcard/.fof/a.txt", "甲");
		write("/sdcard/.fof/sub/b.txt", "乙");
		String zipName = Class_FileHelper.zipFile("/sdcard/.fof/");
		// Only digits and hyphens may sit between the prefix and the extension. The archive is
		// written beside the folder in /sdcard, not inside .fof.
		assertTrue(zipName, zipName.matches("/sdcard/404backup[0-9-]+\\.4fbu"));
		Class_FileHelper.unzipFile(zipName, "/sdcard/.fof/copy/");
		assertEquals("甲", read("/sdcard/.fof/copy/a.txt"));
		assertEquals("乙", read("/sdcard/.fof/copy/sub/b.txt"));

		// A text file that is not a zip and an empty file must both be rejected with IOException.
		for (String bad : new String[] { "not a zip", "" }) {
			write("/sdcard/404backup-bad.4fbu", bad);
			try {
				Class_FileHelper.unzipFile("/sdcard/404backup-bad.4fbu", "/sdcard/.fof/copy/");
				fail("accepted a bad archive: " + bad);
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void importBringsBackExportedDatabasesAndTypedSettings() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Class_CustomFolderDB folders = new Class_CustomFolderDB(ctx);
		folders.Add(new String[] { "照片", ".jpg," });
		folders.close();
		Class_NoteDB notes = new Class_NoteDB(ctx);
		notes.Add(new String[] { "t", "c", "d" });
		notes.close();
		SharedPreferences fof = ctx.getSharedPreferences("FOF", 0);
		// Values of five types in FOF, plus a string set in lock, check that import keeps each
		// value's type.
		fof.edit().putString("08", "me@example.com").putInt("ScanPathCount", 2).putBoolean("01", true)
				.putLong("l", 7L).putFloat("f", 1.5f).commit();
		SharedPreferences lock = ctx.getSharedPreferences("lock", 0);
		lock.edit().putStringSet("apps", new HashSet<String>(Arrays.asList("a", "b"))).commit();
		Class_FileHelper.exportDB(ctx);
		Class_FileHelper.exportDBNote(ctx);
		Class_FileHelper.exportSP(ctx);

		ctx.deleteDatabase("customfolder");
		ctx.deleteDatabase("note");
		// The extra key gone must be absent after import, which shows that restored preferences
		// replace the current ones.
		fof.edit().clear().putString("gone", "x").commit();
		lock.edit().clear().commit();
		// One importDB call must restore everything written by the three exports: both databases
		// and both preference files.
		Class_FileHelper.importDB(ctx);

		folders = new Class_CustomFolderDB(ctx);
		Cursor c = folders.SelectALL();
		assertTrue(c.moveToFirst());
		assertEquals("照片", c.getString(1));
		c.close();
		folders.close();
		notes = new Class_NoteDB(ctx);
		c = notes.SelectALL();
		assertEquals(1, c.getCount());
		c.close();
		notes.close();
		assertEquals("me@example.com", fof.getString("08", null));
		assertEquals(2, fof.getInt("ScanPathCount", 0));
		assertTrue(fof.getBoolean("01", false));
		assertEquals(7L, fof.getLong("l", 0));
		assertEquals(1.5f, fof.getFloat("f", 0), 0);
		assertTrue(!fof.contains("gone"));
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), lock.getStringSet("apps", null));
	}
}

/*
 * Test of the restore screen. With no backups, the screen toasts no-file. A folder row and a
 * preference are then exported and zipped into a backup on /sdcard, a non-zip file is added beside
 * it, and the live data is wiped. The list must show both files. Restoring the good one brings
 * back the database file, the folder and the preference, while restoring the broken one toasts
 * failure. Deleting removes one entry, onResume picks up a new file, and the first menu item
 * deletes every backup.
 */
package cn.talvirix.fof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.view.Menu;
import android.widget.ListView;

import cn.talvirix.fof.data.Class_CustomFolderDB;
import cn.talvirix.fof.data.Class_FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataRestoreViewTest extends SdcardTest {

	private static final String BROKEN = "/sdcard/404backup-broken.4fbu";

	private Context app = RuntimeEnvironment.getApplication();

	private int position(ListView lv, String path) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// A row matches when the path ends with a slash plus that row's name entry.
			if (path.endsWith("/" + ((Map<?, ?>) lv.getAdapter().getItem(i)).get("name"))) {
				return i;
			}
		}
		throw new AssertionError(path + " not listed");
	}

	private void choose(ListView lv, String path, int action) {
		lv.performItemClick(null, position(lv, path), 0);
		// A row click opens a chooser; these tests use item 0 to restore and item 1 to delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
		ShadowLooper.idleMainLooper();
	}

	private void restore(ListView lv, String path, int toast) throws InterruptedException {
		choose(lv, path, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String expected = app.getString(toast);
		// The result arrives asynchronously, so this polls up to 200 times at 50 ms, about 10
		// seconds, for the expected toast.
		for (int i = 0; i < 200 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	private String folderNames() {
		Class_CustomFolderDB folders = new Class_CustomFolderDB(app);
		Cursor c = folders.SelectALL();
		String s = "";
		while (c.moveToNext()) {
			// Column 1 is the folder name, each followed by a semicolon, so a single folder gives
			// "照片;".
			s += c.getString(1) + ";";
		}
		c.close();
		folders.close();
		return s;
	}

	@Test
	public void listsRestoresAndDeletesBackups() throws Exception {
		Robolectric.buildActivity(DataRestoreView.class).setup();
		assertEquals(app.getString(R.string.datarestoreview_no_file), ShadowToast.getTextOfLatestToast());

		Class_CustomFolderDB folders = new Class_CustomFolderDB(app);
		folders.Add(new String[] { "照片", ".jpg," });
		folders.close();
		// Key 08 of the FOF preferences is the same key EmailBackupViewTest reads for the address.
		app.getSharedPreferences("FOF", 0).edit().putString("08", "me@example.com").commit();
		Class_FileHelper.exportDB(app);
		Class_FileHelper.exportSP(app);
		String good = Class_FileHelper.zipFile("/sdcard/.fof/");
		FileOutputStream out = new FileOutputStream(BROKEN);
		out.write("not a zip".getBytes());
		out.close();
		// Wiping the database, the preferences and the exported folder makes the later assertions
		// show that the restore wrote them back.
		app.deleteDatabase("customfolder");
		app.getSharedPreferences("FOF", 0).edit().clear().commit();
		Class_FileHelper.delDataDir("/sdcard/.fof/");

		DataRestoreView view = Robolectric.buildActivity(DataRestoreView.class).setup().get();
		ListView lv = view.findViewById(R.id.datarestore_itemlist);
		assertEquals(2, lv.getAdapter().getCount());
		restore(lv, good, R.string.datarestoreview_todo_restore_succeed);
		assertTrue(new File("/sdcard/.fof/customfolder").isFile());
		assertEquals("照片;", folderNames());
		assertEquals("me@example.com", app.getSharedPreferences("FOF", 0).getString("08", null));
		restore(lv, BROKEN, R.string.datarestoreview_todo_restore_failed);

		choose(lv, BROKEN, 1);
		assertFalse(new File(BROKEN).exists());
		assertEquals(1, lv.getAdapter().getCount());
		// Recreates a file at the broken path; onResume must rescan for it to be listed.
		Class_FileHelper.createDataFile(BROKEN);
		view.onResume();
		assertEquals(2, lv.getAdapter().getCount());
		// Menu.FIRST is the delete-all entry in this test.
		shadowOf(view).clickMenuItem(Menu.FIRST);
		assertEquals(0, lv.getAdapter().getCount());
		assertFalse(new File(good).exists() || new File(BROKEN).exists());
	}
}

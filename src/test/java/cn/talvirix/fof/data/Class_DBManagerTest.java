/*
 * Checks that Class_DBManager finds one added row by its original path. It then checks that
 * calling onUpgrade on each of the three database helpers leaves the files table empty.
 */
package cn.talvirix.fof.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Class_DBManagerTest {

	@Test
	public void findsByOriginalPathAndUpgradesEachDatabase() {
		Context ctx = RuntimeEnvironment.getApplication();
		Class_DBManager files = new Class_DBManager(ctx);
		// The row has seven string fields, and the first is the original path that
		// SelectByOri_Name searches.
		assertTrue(files.Add(new String[] { "/sdcard/a.txt", "/sdcard/.fof/a", "0", "", "2", "", "1" }));
		Cursor c = files.SelectByOri_Name("/sdcard/a.txt");
		assertEquals(1, c.getCount());
		c.close();
		// 升级时删掉旧表再建新表
		for (SQLiteOpenHelper db : new SQLiteOpenHelper[] { files, new Class_CustomFolderDB(ctx), new Class_NoteDB(ctx) }) {
			// onUpgrade is called directly from version 1 to 2 on each helper's writable database;
			// afterwards only the files table is read back.
			db.onUpgrade(db.getWritableDatabase(), 1, 2);
			db.close();
		}
		c = files.SelectALL();
		assertEquals(0, c.getCount());
		c.close();
		files.close();
	}
}

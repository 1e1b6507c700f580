/*
 * Exercises the screen that creates, edits and deletes custom folders, checking results in the
 * folder table and the latest toast. open() passes an ori_name and folderid: an empty name with -1
 * is used for a new folder, while an existing name with its row id loads that folder for editing.
 * The click helper drains the main looper, so any toast posted by the click is visible before the
 * assertion.
 */
package cn.talvirix.fof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import cn.talvirix.fof.data.Class_CustomFolderDB;
import cn.talvirix.fof.data.Class_DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FolderSetViewTest {

	private FolderSetView open(String oriName, int folderid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolderSetView.class);
		intent.putExtra("ori_name", oriName).putExtra("folderid", folderid);
		return Robolectric.buildActivity(FolderSetView.class, intent).setup().get();
	}

	private void type(FolderSetView view, int id, String text) {
		((EditText) view.findViewById(id)).setText(text);
	}

	private void click(FolderSetView view, int id) {
		view.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Flattens every row as id:name=types; so a whole table compares in one assertion, for example
	 * "1:文档=.txt;"; an empty table gives "".
	 */
	private String folders() {
		Cursor c = new Class_CustomFolderDB(RuntimeEnvironment.getApplication()).SelectALL();
		String s = "";
		while (c.moveToNext()) {
			s += c.getInt(0) + ":" + c.getString(1) + "=" + c.getString(2) + ";";
		}
		c.close();
		return s;
	}

	/**
	 * Looks up the expected toast text by resource id.
	 */
	private String toast(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void makesRenamesRetypesAndDeletesFolder() {
		FolderSetView view = open("", -1);
		type(view, R.id.cf_name_et, "文档");
		type(view, R.id.cf_newtype_et, "txt");
		click(view, R.id.cf_newtype_bt);
		// A type typed without its dot is stored with one, and the toast puts the normalized
		// ".txt" in front of the ok message.
		assertEquals(".txt" + toast(R.string.foldersetview_add_ok), ShadowToast.getTextOfLatestToast());
		click(view, R.id.cf_submit_bt_new);
		assertEquals(toast(R.string.foldersetview_create_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(view.isFinishing());
		// The first folder gets id 1, and its single type is saved as ".txt" with no trailing
		// comma.
		assertEquals("1:文档=.txt;", folders());

		view = open("文档", 1);
		assertEquals("文档", ((EditText) view.findViewById(R.id.cf_name_et)).getText().toString());
		type(view, R.id.cf_name_et, "资料");
		type(view, R.id.cf_newtype_et, ".doc");
		click(view, R.id.cf_newtype_bt);
		ListView types = view.findViewById(R.id.cf_list_lv);
		// Clicking the first type row opens a dialog whose item 0 removes that type. Of .txt and
		// .doc this leaves only .doc, as the saved row shows.
		types.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, types.getAdapter().getCount());
		click(view, R.id.cf_submit_bt_submit);
		assertEquals(toast(R.string.foldersetview_modify_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("1:资料=.doc;", folders());
		// 去掉全部类型并改名也保存
		view = open("资料", 1);
		type(view, R.id.cf_name_et, "杂项");
		types = view.findViewById(R.id.cf_list_lv);
		types.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		click(view, R.id.cf_submit_bt_submit);
		// With no types left, the types column is stored empty while the rename still goes
		// through.
		assertEquals("1:杂项=;", folders());

		view = open("杂项", 1);
		click(view, R.id.cf_submit_bt_del);
		// Delete asks for confirmation first; the row is removed once the positive button is
		// pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(toast(R.string.foldersetview_delete_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("", folders());
	}

	@Test
	public void refusesMissingOrTakenNameTakenTypeAndDeletingFolderWithFiles() {
		// Seeds folder 1 with its type stored comma-terminated as ".mp3,"; typing "mp3" later must
		// still count as a taken type.
		new Class_CustomFolderDB(RuntimeEnvironment.getApplication()).Add(new String[] { "音乐", ".mp3," });
		FolderSetView view = open("", -1);
		// The refusals come in order: no name, then a taken name, then a taken type. None of them
		// finishes the screen or changes the table.
		click(view, R.id.cf_submit_bt_new);
		assertEquals(toast(R.string.foldersetview_must_input_a_name), ShadowToast.getTextOfLatestToast());
		type(view, R.id.cf_name_et, "音乐");
		click(view, R.id.cf_submit_bt_new);
		assertEquals(toast(R.string.foldersetview_name_existed), ShadowToast.getTextOfLatestToast());
		type(view, R.id.cf_newtype_et, "mp3");
		click(view, R.id.cf_newtype_bt);
		assertEquals(toast(R.string.foldersetview_type_existed), ShadowToast.getTextOfLatestToast());
		assertFalse(view.isFinishing());
		assertEquals("1:音乐=.mp3,;", folders());

		// Adding a single row to the file table is enough to make folder 1 refuse deletion.
		new Class_DBManager(RuntimeEnvironment.getApplication())
				.Add(new String[] { "/sdcard/a.mp3", "/sdcard/.fof/a", "0", "sum", "1", "md5", "1" });
		// Cleared so that the null check below proves the refused delete shows no confirmation
		// dialog.
		ShadowAlertDialog.reset();
		view = open("音乐", 1);
		click(view, R.id.cf_submit_bt_del);
		assertEquals(toast(R.string.foldersetview_has_file_cannot_delete), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("1:音乐=.mp3,;", folders());
	}
}

/*
 * Drives the password book screens. CodeBookView lists the stored entries and EditCodeView adds or
 * edits one; both use DatabaseHelper, whose columns 1 to 3 hold the DES-encrypted title, account
 * and password. store inserts a row directly, encrypting each field with Class_Relative. rows
 * reads rows back and asserts that every stored value differs from its decryption, so a plain-text
 * write fails the test. dialog idles the main looper before taking the latest AlertDialog, and
 * click idles again so the button's handler has run before the assertions. Extending SdcardTest
 * matters because deleting or clearing entries is expected to write /sdcard/.fof/code.
 */
package cn.talvirix.fof.codebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.talvirix.fof.R;
import cn.talvirix.fof.common.DatabaseHelper;
import cn.talvirix.fof.data.Class_Relative;
import cn.talvirix.fof.SdcardTest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CodeBookTest extends SdcardTest {

	/**
	 * Each call opens a new helper; the caller must close it.
	 */
	private static DatabaseHelper db() {
		return new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	private static void store(String title, String account, String password) throws Exception {
		DatabaseHelper db = db();
		db.insert(new String[] { Class_Relative.encryptDES(title), Class_Relative.encryptDES(account),
				Class_Relative.encryptDES(password) });
		db.close();
	}

	/** 表中每行解密后的 {名称, 账号, 密码} */
	private static List<String[]> rows() throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		DatabaseHelper db = db();
		Cursor c = db.query(null);
		while (c.moveToNext()) {
			String[] row = new String[3];
			for (int i = 0; i < 3; i++) {
				// Column 0 is skipped, so i + 1 maps columns 1, 2 and 3 to title, account and
				// password. Each decryption is assigned into row while it is compared against the
				// stored text.
				assertNotEquals(c.getString(i + 1), row[i] = Class_Relative.decryptDES(c.getString(i + 1)));
			}
			rows.add(row);
		}
		c.close();
		db.close();
		return rows;
	}

	private static EditCodeView editor(Intent intent) {
		return Robolectric.buildActivity(EditCodeView.class, intent).setup().get();
	}

	private static void fill(EditCodeView view, String title, String account, String password) {
		((EditText) view.findViewById(R.id.account_name)).setText(title);
		((EditText) view.findViewById(R.id.accountID)).setText(account);
		((EditText) view.findViewById(R.id.account_passwword)).setText(password);
	}

	private static AlertDialog dialog() {
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void listShowsDecryptedEntries() throws Exception {
		CodeBookView list = Robolectric.buildActivity(CodeBookView.class).setup().get();
		// With an empty table the add prompt is visible and the list is INVISIBLE. A second
		// activity is built after store because the list is read during setup.
		assertEquals(View.VISIBLE, list.findViewById(R.id.code_add_layout).getVisibility());
		assertEquals(View.INVISIBLE, list.findViewById(R.id.code_itemlist).getVisibility());

		store("邮箱", "me@example.com", "Secret1");
		list = Robolectric.buildActivity(CodeBookView.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.code_itemlist);
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals(View.INVISIBLE, list.findViewById(R.id.code_add_layout).getVisibility());
		Map item = (Map) lv.getAdapter().getItem(0);
		assertEquals("邮箱", item.get("name"));
		// The adapter map prefixes the account and password lines with labels, while the name is
		// shown as stored.
		assertEquals("[账号]:me@example.com", item.get("account"));
		assertEquals("[密码]:Secret1", item.get("password"));
	}

	@Test
	public void addSavesEncryptedAndRefusesBlankTitle() throws Exception {
		CodeBookView list = Robolectric.buildActivity(CodeBookView.class).setup().get();
		list.findViewById(R.id.code_add_button).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(EditCodeView.class.getName(), intent.getComponent().getClassName());

		EditCodeView edit = editor(intent);
		// The apostrophe in the password must survive encryption, insertion and reading back
		// unchanged.
		fill(edit, "网银", "6222", "pw'1");
		edit.findViewById(R.id.edit_code_add_button).performClick();
		AlertDialog result = dialog();
		assertEquals(edit.getString(R.string.editnoteview_add_ok), message(result));
		click(result, DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		assertEquals("网银|6222|pw'1", String.join("|", rows().get(0)));

		// A new editor with no extras is in add mode. A title of only spaces counts as empty: it
		// shows the no-title message, leaves overwriteFlag false and writes no row.
		edit = editor(new Intent());
		fill(edit, "  ", "x", "y");
		edit.findViewById(R.id.edit_code_add_button).performClick();
		assertEquals(edit.getString(R.string.editnoteview_no_title), message(dialog()));
		assertFalse(edit.overwriteFlag);
		assertEquals(1, rows().size());
	}

	@Test
	public void tapOpensFilledEditorThatUpdatesTheRow() throws Exception {
		store("邮箱", "me", "old");
		CodeBookView list = Robolectric.buildActivity(CodeBookView.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.code_itemlist);
		// Tapping row 0 opens the editor with that entry filled in. The title field is disabled,
		// so only the account and password can change while the row keeps its title.
		lv.performItemClick(null, 0, 0);
		EditCodeView edit = editor(shadowOf(list).getNextStartedActivity());
		EditText title = (EditText) edit.findViewById(R.id.account_name);
		assertEquals("邮箱", title.getText().toString());
		assertFalse(title.isEnabled());
		assertEquals("me", ((EditText) edit.findViewById(R.id.accountID)).getText().toString());
		assertEquals("old", ((EditText) edit.findViewById(R.id.account_passwword)).getText().toString());

		((EditText) edit.findViewById(R.id.account_passwword)).setText("new");
		// Reflection fetches the editor's private db helper and opens its readable database before
		// saving, so the test can check that saving closes that connection.
		java.lang.reflect.Field helper = EditCodeView.class.getDeclaredField("db");
		helper.setAccessible(true);
		SQLiteDatabase queried = ((DatabaseHelper) helper.get(edit)).getReadableDatabase();
		edit.findViewById(R.id.edit_code_add_button).performClick();
		assertEquals(edit.getString(R.string.editnoteview_update_ok), message(dialog()));
		assertFalse(queried.isOpen());
		List<String[]> rows = rows();
		assertEquals(1, rows.size());
		assertEquals("邮箱|me|new", String.join("|", rows.get(0)));
	}

	@Test
	public void typingMovesStrengthBar() {
		EditCodeView edit = editor(new Intent());
		EditText password = (EditText) edit.findViewById(R.id.account_passwword);
		TextView level = (TextView) edit.findViewById(R.id.psw_level);
		// Each setText triggers the text watcher, and idling lets its updates reach the bar and
		// label before they are read. "abc" gives level 1 and "Abc123!x" gives level 5.
		password.setText("abc");
		ShadowLooper.idleMainLooper();
		assertEquals(1, edit.levelBar.getProgress());
		assertEquals("极弱", level.getText().toString());
		password.setText("Abc123!x");
		ShadowLooper.idleMainLooper();
		assertEquals(5, edit.levelBar.getProgress());
		assertEquals("极强", level.getText().toString());
	}

	@Test
	public void deleteOneAndClearAll() throws Exception {
		store("a", "1", "1");
		store("b", "2", "2");
		CodeBookView list = Robolectric.buildActivity(CodeBookView.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.code_itemlist);
		// Calls the context-menu handler directly with item id 1 and an AdapterContextMenuInfo at
		// position 0. That deletes entry a, leaves one row in the adapter and writes the code
		// file.
		list.onContextItemSelected(new RoboMenuItem(1) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertEquals(1, rows().size());
		assertEquals("b", rows().get(0)[0]);
		assertEquals(1, lv.getAdapter().getCount());
		assertTrue(new File("/sdcard/.fof/code").isFile());

		// The code file is deleted first, so finding it again proves that clear-all writes it too.
		// Option id 2 asks for confirmation; POSITIVE empties the table and shows the add prompt
		// again.
		new File("/sdcard/.fof/code").delete();
		list.onOptionsItemSelected(new RoboMenuItem(2));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, rows().size());
		assertEquals(View.VISIBLE, list.findViewById(R.id.code_add_layout).getVisibility());
		assertTrue(new File("/sdcard/.fof/code").isFile());
	}

	@Test
	public void backClosesOrOffersToSave() throws Exception {
		EditCodeView edit = editor(new Intent());
		// Back on an untouched editor is consumed and simply finishes. With typed fields the
		// editor stays open and shows a dialog whose positive button saves the entry, then
		// finishes.
		assertTrue(edit.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertTrue(edit.isFinishing());

		edit = editor(new Intent());
		fill(edit, "论坛", "me", "pw");
		edit.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(edit.isFinishing());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		assertEquals("论坛|me|pw", String.join("|", rows().get(0)));
	}

	@Test
	public void addingAnExistingTitleAsksBeforeOverwriting() throws Exception {
		store("邮箱", "me", "old");
		// Only a title matching an existing entry is typed. Saving asks whether to overwrite and
		// changes nothing until the question is answered.
		EditCodeView edit = editor(new Intent());
		((EditText) edit.findViewById(R.id.account_name)).setText("邮箱");
		edit.findViewById(R.id.edit_code_add_button).performClick();
		assertEquals(edit.getString(R.string.editnoteview_ifoverwrite), message(dialog()));
		assertEquals("邮箱|me|old", String.join("|", rows().get(0)));

		edit = editor(new Intent());
		fill(edit, "邮箱", "you", "new");
		edit.findViewById(R.id.edit_code_add_button).performClick();
		AlertDialog ask = dialog();
		assertEquals(edit.getString(R.string.editnoteview_ifoverwrite), message(ask));
		assertEquals("邮箱|me|old", String.join("|", rows().get(0)));
		// In this dialog NEGATIVE is the button that overwrites: row 0 then holds the new account
		// and password.
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("邮箱|you|new", String.join("|", rows().get(0)));
	}

	@Test
	public void refusedWritesReportOnlyTheFailure() throws Exception {
		store("邮箱", "me", "old");
		DatabaseHelper db = db();
		// These triggers abort every insert and update on the code table, so both save paths fail
		// in SQLite. Each path must show only its fail message and leave the stored row unchanged.
		db.getWritableDatabase().execSQL("CREATE TRIGGER no_add BEFORE INSERT ON code BEGIN SELECT RAISE(ABORT, 'refused'); END");
		db.getWritableDatabase().execSQL("CREATE TRIGGER no_edit BEFORE UPDATE ON code BEGIN SELECT RAISE(ABORT, 'refused'); END");
		db.close();
		EditCodeView edit = editor(new Intent());
		fill(edit, "网银", "6222", "pw");
		edit.findViewById(R.id.edit_code_add_button).performClick();
		assertEquals(edit.getString(R.string.editnoteview_add_fail), message(dialog()));

		// The title extra opens the editor in edit mode for the stored entry, without going
		// through the list.
		edit = editor(new Intent().putExtra("title", "邮箱"));
		((EditText) edit.findViewById(R.id.account_passwword)).setText("new");
		edit.findViewById(R.id.edit_code_add_button).performClick();
		assertEquals(edit.getString(R.string.editnoteview_update_fail), message(dialog()));
		assertEquals("邮箱|me|old", String.join("|", rows().get(0)));
		assertEquals(1, rows().size());
	}

	@Test
	public void strengthLevels() {
		// Levels are matched to passwords by index. abc123 gives 2 and abc1234 gives 3, so length
		// counts. Ab1 gives 3 and Ab1c gives 4, and Ab1! reaches the top level of 5.
		String[] passwords = { "", "abc", "abcdefghij", "abc123", "abc1234", "Ab1", "Ab1c", "Ab1!" };
		int[] levels = { 0, 1, 2, 2, 3, 3, 4, 5 };
		for (int i = 0; i < passwords.length; i++) {
			assertEquals(passwords[i], levels[i], PasswordStrength.level(passwords[i]));
		}
	}
}

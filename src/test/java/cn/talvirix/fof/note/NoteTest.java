/*
 * Robolectric tests drive the note list, read and edit screens through adding, reading, editing,
 * deleting and clearing notes, and check the dialogs shown on save problems. Most checks read the
 * exported note database at EXPORTED, where titles and contents are stored as
 * Class_Relative.encryptDES ciphertext. Each read then deletes that file, so the next check sees
 * only what later actions exported. The edit helper opens an edit screen, fills it in, saves and
 * tears it down. The message helper runs pending main-thread work before reading the newest alert
 * dialog.
 */
package cn.talvirix.fof.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.talvirix.fof.R;
import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.data.Class_NoteDB;
import cn.talvirix.fof.data.Class_Relative;
import cn.talvirix.fof.SdcardTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NoteTest extends SdcardTest {
	/**
	 * The tests expect saving, deleting and clearing to write the note database to this path,
	 * where exported reads it.
	 */
	static final String EXPORTED = "/sdcard/.fof/note";

	/** 导出的便签库中的 (标题, 内容) 密文，逐条拼接 */
	private String exported() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(EXPORTED, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT note_title, note_content FROM note", null);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			// Rows are joined as title|content; in query order, so one stored note gives exactly
			// one such segment.
			s.append(c.getString(0)).append('|').append(c.getString(1)).append(';');
		}
		c.close();
		db.close();
		// Deleting after reading means an empty string later shows the export had no rows, not a
		// leftover file.
		Class_FileHelper.delDataFile(EXPORTED);
		return s.toString();
	}

	/** 在编辑界面写入内容并保存，关闭界面 */
	private void edit(Intent intent, String title, String content) {
		ActivityController<EditNoteView> c = Robolectric.buildActivity(EditNoteView.class, intent).setup();
		EditNoteView edit = c.get();
		// A null title leaves the title field alone, for editing an existing note whose title
		// field is disabled.
		if (title != null) {
			((EditText) edit.findViewById(R.id.note_title)).setText(title);
		}
		((EditText) edit.findViewById(R.id.note_content)).setText(content);
		edit.findViewById(R.id.save_note).performClick();
		// Running the lifecycle to destroy closes the screen before the next step reads the
		// export.
		c.pause().stop().destroy();
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void addListReadEditDeleteAndClearNotes() throws Exception {
		ActivityController<NoteListView> lc = Robolectric.buildActivity(NoteListView.class).setup();
		NoteListView notes = lc.get();
		ListView list = (ListView) notes.findViewById(R.id.note_itemlist);
		assertEquals("笔记数：0", notes.getTitle().toString());
		assertEquals(View.VISIBLE, notes.findViewById(R.id.note_add_layout).getVisibility());

		// 添加
		notes.findViewById(R.id.note_add_button).performClick();
		// getNextStartedActivity returns the intent the add button started, so the edit screen
		// gets exactly what the list sent.
		edit(shadowOf(notes).getNextStartedActivity(), "购物", "牛奶和面包");
		String t = Class_Relative.encryptDES("购物");
		assertEquals(t + "|" + Class_Relative.encryptDES("牛奶和面包") + ";", exported());
		// Pausing and resuming makes the list reload, so the title count and adapter reflect the
		// new note.
		lc.pause().resume();
		assertEquals("笔记数：1", notes.getTitle().toString());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("购物", text(row, R.id.note_name));
		assertEquals("[摘要]:牛奶和面包", text(row, R.id.note_content));

		// 阅读
		list.performItemClick(row, 0, 0);
		ReadNoteView read = Robolectric.buildActivity(ReadNoteView.class, shadowOf(notes).getNextStartedActivity())
				.setup().get();
		assertEquals("购物", text(read.getWindow().getDecorView(), R.id.note_title));
		assertEquals("牛奶和面包", text(read.getWindow().getDecorView(), R.id.note_content));

		// 编辑
		read.findViewById(R.id.text_edit).performClick();
		Intent editIntent = shadowOf(read).getNextStartedActivity();
		EditNoteView editing = Robolectric.buildActivity(EditNoteView.class, editIntent).setup().get();
		// Because the title is locked when editing an existing note, the edit call below passes
		// null for it.
		assertFalse(editing.findViewById(R.id.note_title).isEnabled());
		assertEquals("牛奶和面包", text(editing.getWindow().getDecorView(), R.id.note_content));
		edit(editIntent, null, "鸡蛋");
		// The title ciphertext t is unchanged while only the content is replaced.
		assertEquals(t + "|" + Class_Relative.encryptDES("鸡蛋") + ";", exported());

		// 删除
		notes.onContextItemSelected(new RoboMenuItem(3) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertEquals("", exported());
		assertEquals(0, list.getAdapter().getCount());

		// 清空
		edit(new Intent(), "一", "1");
		edit(new Intent(), "二", "2");
		lc.pause().resume();
		assertEquals(2, list.getAdapter().getCount());
		// Menu item 2 asks for confirmation; only pressing the positive button clears the notes.
		shadowOf(notes).clickMenuItem(2);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", exported());
		assertEquals("笔记数：0", notes.getTitle().toString());
	}

	private String message() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Reflection reaches private screen fields, such as cursor and noteDB, that the tests must
	 * inspect.
	 */
	private Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void savesAskReportFailuresAndClose() throws Exception {
		Class_NoteDB db = new Class_NoteDB(RuntimeEnvironment.getApplication());
		db.Add(new String[]{Class_Relative.encryptDES("购物"), Class_Relative.encryptDES("牛奶"), "t"});
		// The plain "x" content is not encryptDES output, which makes the read screen fail to
		// decrypt it.
		db.Add(new String[]{Class_Relative.encryptDES("坏"), "x", "t"});
		// Row expected to survive every failed save below, unchanged and first in the export.
		String kept = Class_Relative.encryptDES("购物") + "|" + Class_Relative.encryptDES("牛奶") + ";";

		// 新便签标题已存在、未写内容：先询问，不覆盖；标题为空时只提示
		EditNoteView edit = Robolectric.buildActivity(EditNoteView.class).setup().get();
		((EditText) edit.findViewById(R.id.note_title)).setText("购物");
		edit.findViewById(R.id.save_note).performClick();
		assertEquals(edit.getString(R.string.editnoteview_ifoverwrite), message());
		edit = Robolectric.buildActivity(EditNoteView.class).setup().get();
		// doSave is called directly on a fresh screen whose title is empty.
		edit.doSave();
		assertEquals(edit.getString(R.string.editnoteview_no_title), message());

		// 内容无法解密时游标也关闭
		ReadNoteView read = Robolectric.buildActivity(ReadNoteView.class, new Intent().putExtra("title", "坏"))
				.setup().get();
		assertTrue(((Cursor) field(read, "cursor")).isClosed());

		// 更新后查询用的库已关闭
		edit = Robolectric.buildActivity(EditNoteView.class, new Intent().putExtra("title", "购物")).setup().get();
		// The handle is taken before saving so its open state can be checked afterwards.
		SQLiteDatabase queried = ((Class_NoteDB) field(edit, "noteDB")).getReadableDatabase();
		edit.findViewById(R.id.save_note).performClick();
		assertFalse(queried.isOpen());

		// 写入被拒：只报失败
		db.getWritableDatabase().execSQL("CREATE TRIGGER no_add BEFORE INSERT ON note BEGIN SELECT RAISE(ABORT, 'refused'); END");
		db.getWritableDatabase().execSQL("CREATE TRIGGER no_edit BEFORE UPDATE ON note BEGIN SELECT RAISE(ABORT, 'refused'); END");
		db.close();
		edit(new Intent(), "新", "1");
		assertEquals(edit.getString(R.string.editnoteview_add_fail), message());
		edit(new Intent().putExtra("title", "购物"), null, "面包");
		assertEquals(edit.getString(R.string.editnoteview_update_fail), message());
		// startsWith allows the undecryptable row that follows; the 购物 row still holding 牛奶 shows
		// the failed update changed nothing.
		assertTrue(exported().startsWith(kept));
	}
}

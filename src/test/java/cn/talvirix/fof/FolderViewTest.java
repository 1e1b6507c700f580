/*
 * Tests the folder grid screen and the encrypted-file search started from it. The grid shows one
 * tile per row of the custom folder table, followed by an add tile. A tap on a folder opens its
 * file list, a tap on the add tile opens the folder editor with an empty name, and a long press
 * opens the editor for that folder. The search box shows its drawables only while it holds text. A
 * touch near its right edge starts a search list, and a touch near its left edge clears it.
 */
package cn.talvirix.fof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.talvirix.fof.data.Class_CustomFolderDB;
import cn.talvirix.fof.data.Class_DBManager;
import cn.talvirix.fof.data.Class_FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FolderViewTest extends SdcardTest {

	/**
	 * Builds the tile for a position straight from the adapter and compares the drawable resource
	 * it was created from and its title text.
	 */
	private void assertTile(GridView grid, int position, int image, String title) {
		View tile = grid.getAdapter().getView(position, null, grid);
		ImageView img = tile.findViewById(R.id.folderview_griditem_imageView);
		assertEquals(image, shadowOf(img.getDrawable()).getCreatedFromResId());
		assertEquals(title, ((TextView) tile.findViewById(R.id.folderview_griditem_imageTitle)).getText().toString());
	}

	@Test
	public void gridShowsFoldersThenAddTileAndOpensTheirScreens() {
		new Class_CustomFolderDB(RuntimeEnvironment.getApplication()).Add(new String[] { "照片", ".jpg," });
		FolderView view = Robolectric.buildActivity(FolderView.class).setup().get();
		GridView grid = view.findViewById(R.id.folder_grid);
		// One folder row plus the trailing add tile makes two.
		assertEquals(2, grid.getAdapter().getCount());
		assertTile(grid, 0, R.drawable.folder, "照片");
		assertTile(grid, 1, R.drawable.folder_add, "");

		grid.performItemClick(null, 0, 0);
		Intent open = shadowOf(view).getNextStartedActivity();
		assertEquals(EncryptedListView.class.getName(), open.getComponent().getClassName());
		assertEquals("照片", open.getStringExtra("foldername"));
		// The folder id passed on is the table row id, 1 for the first row.
		assertEquals(1, open.getIntExtra("folderid", -1));

		// Position 1 is past the only folder, so it is the add tile.
		grid.performItemClick(null, 1, 1);
		Intent add = shadowOf(view).getNextStartedActivity();
		assertEquals(FolderSetView.class.getName(), add.getComponent().getClassName());
		assertEquals("", add.getStringExtra("ori_name"));

		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		Intent edit = shadowOf(view).getNextStartedActivity();
		assertEquals(FolderSetView.class.getName(), edit.getComponent().getClassName());
		assertEquals("照片", edit.getStringExtra("ori_name"));
		assertEquals(1, edit.getIntExtra("folderid", -1));
	}

	@Test
	public void folderNamedWithQuoteOpensItsOwnListAndEditScreen() {
		// The second folder's name holds an apostrophe; the test checks that its name and id 2
		// come through intact to both the list and the edit screen.
		new Class_CustomFolderDB(RuntimeEnvironment.getApplication()).Add(new String[] { "照片", ".jpg" });
		new Class_CustomFolderDB(RuntimeEnvironment.getApplication()).Add(new String[] { "Tom's", ".txt" });
		FolderView view = Robolectric.buildActivity(FolderView.class).setup().get();
		GridView grid = view.findViewById(R.id.folder_grid);
		grid.performItemClick(null, 1, 1);
		Intent open = shadowOf(view).getNextStartedActivity();
		assertEquals("Tom's", open.getStringExtra("foldername"));
		assertEquals(2, open.getIntExtra("folderid", -1));

		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
		Intent edit = shadowOf(view).getNextStartedActivity();
		assertEquals(2, edit.getIntExtra("folderid", -1));
		// Feeding the long-press intent straight into the editor checks the name it loads for
		// folderid 2.
		FolderSetView set = Robolectric.buildActivity(FolderSetView.class, edit).setup().get();
		assertEquals("Tom's", ((EditText) set.findViewById(R.id.cf_name_et)).getText().toString());
	}

	@Test
	public void searchBoxOpensSearchListThatMarksTheMatch() throws Exception {
		// The data file and the row pointing to it give the search one hit whose path contains
		// abc.
		Class_FileHelper.createDataFile("/sdcard/.fof/x1");
		new Class_DBManager(RuntimeEnvironment.getApplication())
				.Add(new String[] { "/sdcard/docs/myabc.txt", "/sdcard/.fof/x1", "0", "sum", "1", "md5", "1" });
		FolderView view = Robolectric.buildActivity(FolderView.class).setup().get();
		EditText box = view.findViewById(R.id.folder_search_encrypt_file);
		// Indexes 0 and 2 are the left and right compound drawables; both appear only once the box
		// has text.
		assertNull(box.getCompoundDrawables()[0]);
		box.setText("abc");
		assertNotNull(box.getCompoundDrawables()[0]);
		assertNotNull(box.getCompoundDrawables()[2]);

		// An ACTION_UP 10 pixels from the right edge lands on the right drawable and starts the
		// search.
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, box.getWidth() - 10, 5, 0));
		Intent search = shadowOf(view).getNextStartedActivity();
		assertEquals(EncryptedListView.class.getName(), search.getComponent().getClassName());
		assertEquals("abc", search.getStringExtra("to_search"));
		// A search carries folderid 0 instead of a folder row id, which start at 1 here.
		assertEquals(0, search.getIntExtra("folderid", -1));

		EncryptedListView list = Robolectric.buildActivity(EncryptedListView.class, search).setup().get();
		// The title wraps the term in quotes, and the name myabc.txt gets exactly one colour span,
		// covering abc.
		assertEquals("搜索\"abc\"", list.getTitle().toString());
		ListView lv = list.findViewById(R.id.encryptedfilelist_itemlist);
		TextView name = lv.getAdapter().getView(0, null, lv).findViewById(R.id.enyFileName);
		Spanned text = (Spanned) name.getText();
		ForegroundColorSpan[] marks = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(1, marks.length);
		assertEquals("abc", text.subSequence(text.getSpanStart(marks[0]), text.getSpanEnd(marks[0])).toString());

		// A touch at x = 10 lands on the left drawable, which empties the box and hides the
		// drawables again.
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 5, 0));
		assertEquals("", box.getText().toString());
		assertNull(box.getCompoundDrawables()[0]);
	}
}

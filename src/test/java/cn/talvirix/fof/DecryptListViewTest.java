/*
 * Tests of the decrypt-list screen. The first encrypts two files with password pw and one without,
 * selects all of them in the encrypted list and starts decryption. A wrong password still lets the
 * unprotected file finish, while the others stay encrypted. After the retry prompt is cancelled,
 * another prompt appears, and pw decrypts the rest, leaving no records and no .fof files. The
 * second test stops a one-item run and checks the summary counts; the third opens an empty list
 * and expects only a notice.
 */
package cn.talvirix.fof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.talvirix.fof.data.Class_DBManager;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DecryptListViewTest extends CryptTestBase {

	private static void newDialog(final Dialog old) throws Exception {
		// Capturing the previous dialog first lets this tell a newly opened prompt from the one
		// just answered.
		waitFor(() -> dialog() != old && dialog().isShowing());
	}

	@Test
	public void decryptSeveralAsksPasswordOnceAndRetries() throws Exception {
		byte[] b = bytes(80000, 4);
		String[] paths = { write("a.txt", b), write("b.mp3", b), write("c.jpg", b) };
		// Type 3 is given a password here; type 2 is used without one.
		encrypt(3, "pw", 2, paths[0], paths[1]);
		encrypt(2, null, 2, paths[2]);
		EncryptedListView list = Robolectric.buildActivity(EncryptedListView.class, new Intent().putExtra("folderid", 2)).setup().get();
		// With nothing selected, menu item 3 only toasts; item 2 is clicked first to select the
		// rows, and item 3 then starts decryption.
		shadowOf(list).clickMenuItem(3);
		assertEquals(list.getString(R.string.encryptedlistview_none_selected), ShadowToast.getTextOfLatestToast());
		shadowOf(list).clickMenuItem(2);
		shadowOf(list).clickMenuItem(3);

		Dialog old = dialog();
		final DecryptListView dl = Robolectric.buildActivity(DecryptListView.class, next(list)).setup().get();
		final TextView tv = (TextView) dl.findViewById(R.enl.enlinfo);
		final String done = dl.getString(R.string.decrypt_state_done);
		newDialog(old);
		// Row 2 is the unprotected file, still waiting while the password prompt is open.
		assertEquals(R.drawable.encrypt_waiting, icon(dl, 2));
		input("bad");
		old = dialog();
		button(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> done.equals(tv.getText().toString()));
		assertTrue(same(paths[2], b));
		assertEquals(R.drawable.encrypt_end, icon(dl, 2));
		// After the wrong password the protected files stay encrypted, and their two records
		// remain.
		assertFalse(new File(paths[0]).exists());
		assertEquals(2, new Class_DBManager(dl).SelectALL().getCount());

		newDialog(old);
		old = dialog();
		// Cancelling the retry prompt leads to another prompt, which newDialog waits for.
		button(AlertDialog.BUTTON_NEGATIVE);
		newDialog(old);
		input("pw");
		button(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> done.equals(tv.getText().toString()));
		assertTrue(same(paths[0], b));
		assertTrue(same(paths[1], b));
		// No records are left, and no .fof file remains in the hidden folder.
		assertEquals(0, new Class_DBManager(dl).SelectALL().getCount());
		assertEquals(0, new File("/sdcard/.fof/").list((d, n) -> n.endsWith(".fof")).length);
	}

	private static int icon(DecryptListView dl, int position) {
		ImageView im = (ImageView) row((ListView) dl.findViewById(R.enl.encrypt_list), position).findViewById(R.efi.efi_img);
		// getCreatedFromResId tells which drawable resource the row icon was loaded from.
		return shadowOf(im.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void stopCountsUndoneItemsOnce() throws Exception {
		encrypt(3, "pw", 2, write("a.txt", bytes(10, 1)));
		Cursor c = new Class_DBManager(RuntimeEnvironment.getApplication()).SelectALL();
		c.moveToFirst();
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(c.getString(0));
		c.close();
		Dialog old = dialog();
		DecryptListView dl = Robolectric.buildActivity(DecryptListView.class, new Intent().putStringArrayListExtra("list", ids)).setup().get();
		newDialog(old);
		dl.findViewById(R.enl.button1).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		// The result template's ^, & and * markers are filled with 1, 0 and 1 for the single
		// stopped item.
		String info = dl.getString(R.string.encrypt_result_info).replace("^", "1").replace("&", "0").replace("*", "1");
		assertEquals(info, shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void emptyListOnlyShowsNotice() throws Exception {
		// The lifecycle is run through destroy with no items, and only the no-item toast is
		// expected.
		Robolectric.buildActivity(DecryptListView.class, new Intent()).setup().pause().stop().destroy();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.encrypt_no_item_info), ShadowToast.getTextOfLatestToast());
	}
}

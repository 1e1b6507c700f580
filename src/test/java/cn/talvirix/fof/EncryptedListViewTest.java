package cn.talvirix.fof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import cn.talvirix.fof.data.Class_DBManager;

import java.io.File;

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
		list = Robolectric.buildActivity(EncryptedListView.class, new Intent().putExtra("folderid", 2)).setup().get();
		lv = (ListView) list.findViewById(R.id.encryptedfilelist_itemlist);
	}

	/** 点第 position 项，再选 打开(0) 或 解密(1) */
	private void act(int position, int action) {
		lv.performItemClick(row(lv, position), position, position);
		choose(action);
	}

	private Intent opened() throws Exception {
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
		Intent i = next(list);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("image/*", i.getType());
		assertTrue(i.getData().getPath().matches("/sdcard/\\.fof/\\w+\\.fof"));

		act(1, 0);
		i = opened();
		assertEquals("file:///sdcard/.fof/tmp.txt", i.getDataString());
		assertEquals("text/plain", i.getType());
		assertTrue(same("/sdcard/.fof/tmp.txt", b));

		act(2, 0);
		input("bad");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(list.getString(R.string.encryptedlistview_pwd_error), ShadowToast.getTextOfLatestToast());
		act(2, 0);
		input("pw");
		button(AlertDialog.BUTTON_POSITIVE);
		i = opened();
		assertEquals("file:///sdcard/.fof/tmp.mp3", i.getDataString());
		assertEquals("audio/*", i.getType());
		assertTrue(same("/sdcard/.fof/tmp.mp3", b));
		assertEquals(3, lv.getAdapter().getCount());
	}

	@Test
	public void decryptOneBack() throws Exception {
		byte[] b = bytes(100000, 5);
		String path = write("b.txt", b);
		encrypt(2, null, 2, path);
		encrypt(1, null, 2, write("a.txt", bytes(10, 1)));
		Cursor c = new Class_DBManager(RuntimeEnvironment.getApplication()).SelectByCondition("_ID=1");
		c.moveToFirst();
		String enc = c.getString(2);
		c.close();
		show();
		act(0, 1);
		button(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> list.getString(R.string.encryptedlistview_decode_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(same(path, b));
		assertFalse(new File(enc).exists());
		c = new Class_DBManager(list).SelectALL();
		assertEquals(1, c.getCount());
		c.close();
		assertEquals(1, lv.getAdapter().getCount());
	}
}

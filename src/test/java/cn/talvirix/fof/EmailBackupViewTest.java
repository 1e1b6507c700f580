/*
 * Test of the email backup screen, where row 0 edits the address and row 1 mails a backup. Sending
 * before an address is set toasts no-email. An invalid address is rejected and not saved. A valid
 * one is stored under key 08 and shown in row 0, and a later invalid entry leaves it in place.
 * Sending then starts a chooser that wraps an ACTION_SEND to that address, with a .4fbu archive
 * attached.
 */
package cn.talvirix.fof;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailBackupViewTest extends SdcardTest {

	private void setAddress(ListView rows, String address) {
		// Clicking row 0 opens a dialog whose EditText takes the address, and confirming runs the
		// format check.
		rows.performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialogview_set_email)).setText(address);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void setsAddressThenMailsTheArchive() throws Exception {
		EmailBackupView view = Robolectric.buildActivity(EmailBackupView.class).setup().get();
		ListView rows = view.findViewById(R.id.loginmanage_itemlist);
		rows.performItemClick(null, 1, 1);
		assertEquals(view.getString(R.string.emailbackupview_no_email_info), ShadowToast.getTextOfLatestToast());

		setAddress(rows, "me@example");
		assertEquals(view.getString(R.string.emailbackupview_error_email_format), ShadowToast.getTextOfLatestToast());
		// 被拒的地址不被发送使用
		rows.performItemClick(null, 1, 1);
		assertEquals(view.getString(R.string.emailbackupview_no_email_info), ShadowToast.getTextOfLatestToast());
		setAddress(rows, "me@example.com");
		assertEquals("me@example.com", view.getSharedPreferences("FOF", 0).getString("08", null));
		assertEquals("me@example.com", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("desc"));
		// This bad address must not replace the stored one, as the recipient checked below shows.
		setAddress(rows, "zhang.san@@example");

		rows.performItemClick(null, 1, 1);
		Intent chooser = null;
		// The archive is built asynchronously, so this polls for up to about 10 seconds for the
		// started activity.
		for (int i = 0; i < 200 && chooser == null; i++) {
			Thread.sleep(50);
			chooser = shadowOf(view).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "me@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The stream URI's path must point at an existing file named 404backup...4fbu.
		File archive = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(archive.getName().matches("404backup.*\\.4fbu"));
		assertTrue(archive.isFile());
	}
}

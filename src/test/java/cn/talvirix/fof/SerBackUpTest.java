/*
 * Runs the backup service from start to finish. It stores one custom-folder row and one FOF
 * preference, starts the service, and waits until the service stops itself. It then checks that
 * exactly one 404backup…4fbu archive appeared in /sdcard and that it holds the customfolder
 * database and FOF.sp entries. Last, it checks that the first posted notification carries the
 * finish title and a body made of the finish text followed by the archive path. The count of one
 * depends on SdcardTest having deleted archives from earlier tests.
 */
package cn.talvirix.fof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import cn.talvirix.fof.data.Class_CustomFolderDB;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SerBackUpTest extends SdcardTest {

	@Test
	public void exportsAndZipsDataThenNotifiesAndStops() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Class_CustomFolderDB folders = new Class_CustomFolderDB(app);
		folders.Add(new String[] { "照片", ".jpg," });
		folders.close();
		app.getSharedPreferences("FOF", 0).edit().putString("08", "me@example.com").commit();
		SerBackUp service = Robolectric.buildService(SerBackUp.class).create().startCommand(0, 1).get();
		// Polls up to 200 times at 50 ms, about 10 seconds in all, because the work may still be
		// running after startCommand returns. The loop ends as soon as the shadow records that the
		// service called stopSelf.
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());

		File[] zips = new File("/sdcard/").listFiles((dir, name) -> name.matches("404backup.*\\.4fbu"));
		assertEquals(1, zips.length);
		Set<String> entries = new HashSet<String>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zips[0]));
		for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
			entries.add(e.getName());
		}
		in.close();
		assertTrue(entries.toString(), entries.contains("customfolder") && entries.contains("FOF.sp"));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.service_back_up_finish_title), done.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.service_back_up_finish_body) + zips[0].getPath(),
				done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}

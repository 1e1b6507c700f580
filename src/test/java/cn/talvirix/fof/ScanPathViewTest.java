/*
 * Tests the screen that lists automatic scan paths. Stored paths appear as rows, the first menu
 * item opens the file explorer with the scan flag set, and each row's image deletes its path from
 * storage and from the list. scanRowDesc rebuilds the management hub each time, so its first row
 * reflects whether any path is left.
 */
package cn.talvirix.fof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.talvirix.fof.data.Class_Relative;
import cn.talvirix.fof.explorer.Act_File_Explorer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanPathViewTest {

	private String scanRowDesc() {
		MainManageView manage = Robolectric.buildActivity(MainManageView.class).setup().get();
		ListView rows = manage.findViewById(R.id.loginmanage_itemlist);
		return ((Map<?, ?>) rows.getAdapter().getItem(0)).get("desc").toString();
	}

	@Test
	public void listsPathsOpensExplorerInScanModeAndDeletesPaths() {
		Context app = RuntimeEnvironment.getApplication();
		Class_Relative.addScanPath(app, new ArrayList<String>(Arrays.asList("/sdcard/DCIM", "/sdcard/Music")));
		ScanPathView view = Robolectric.buildActivity(ScanPathView.class).setup().get();
		ListView lv = view.findViewById(R.spv.lv);
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("/sdcard/DCIM", ((TextView) row.findViewById(R.spa.tv)).getText().toString());

		shadowOf(view).clickMenuItem(Menu.FIRST);
		Intent add = shadowOf(view).getNextStartedActivity();
		assertEquals(Act_File_Explorer.class.getName(), add.getComponent().getClassName());
		assertTrue(add.getBooleanExtra("scan", false));

		// Deleting row 0 removes /sdcard/DCIM; the hub row still reads as set while one path
		// remains.
		row.findViewById(R.spa.img).performClick();
		assertEquals(Arrays.asList("/sdcard/Music"), Class_Relative.getScanPath(app));
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(app.getString(R.string.mainmanageview_set), scanRowDesc());

		// The row view is rebuilt from the changed adapter; deleting the last path empties the
		// list and the hub row then reads as not set.
		lv.getAdapter().getView(0, null, lv).findViewById(R.spa.img).performClick();
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(app.getString(R.string.mainmanageview_not_set), scanRowDesc());
	}
}

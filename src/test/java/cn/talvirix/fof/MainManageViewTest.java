/*
 * Checks that the management hub lists its four rows in order, and that the scan-path row reads
 * "未设置" while no path is stored. External storage is marked as mounted before the activity starts.
 */
package cn.talvirix.fof;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainManageViewTest {

	@Test
	public void listsItsFourRows() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainManageView hub = Robolectric.buildActivity(MainManageView.class).setup().get();
		ListAdapter rows = ((ListView) hub.findViewById(R.id.loginmanage_itemlist)).getAdapter();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++) {
			names.append(((Map<?, ?>) rows.getItem(i)).get("name")).append(' ');
		}
		assertEquals("自动搜索路径 本地备份 云端备份 数据还原 ", names.toString());
		assertEquals("未设置", ((Map<?, ?>) rows.getItem(0)).get("desc"));
	}
}

/*
 * Checks which screen the splash activity opens after its delay, both on a first launch and after
 * a reinstall that finds exported data. The log file is deleted before and after each test, so the
 * first-launch test sees only what this start writes.
 */
package cn.talvirix.fof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import cn.talvirix.fof.data.Class_CustomFolderDB;
import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.data.Class_Relative.XmlTag;
import cn.talvirix.fof.guide.Guide_0;
import cn.talvirix.fof.login.Log_CheckKbpwd;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoaderViewTest extends SdcardTest {
	static final String LOG = "/data/data/cn.talvirix.fof/databases/log.txt";

	@Before
	public void setUp() {
		Class_FileHelper.delDataFile(LOG);
	}

	@After
	public void tearDown() {
		Class_FileHelper.delDataFile(LOG);
	}

	/** 启动后 3 秒内打开的界面 */
	private String nextScreen() {
		LoaderView loader = Robolectric.buildActivity(LoaderView.class).setup().get();
		// Advancing the looper 3 seconds lets the delayed start fire; if nothing was started, next
		// is null and the following line throws.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(loader).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	private int folderCount(Context ctx) {
		Class_CustomFolderDB db = new Class_CustomFolderDB(ctx);
		Cursor c = db.SelectALL();
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	@Test
	public void firstLaunchMakesDataAndOpensGuide() throws Exception {
		assertEquals(Guide_0.class.getName(), nextScreen());
		// A first launch writes a marker file under /sdcard/.fof and seeds four default folders in
		// this order.
		assertTrue(new File("/sdcard/.fof/重要文件，请勿删除.txt").isFile());
		Cursor c = new Class_CustomFolderDB(RuntimeEnvironment.getApplication()).SelectALL();
		StringBuilder names = new StringBuilder();
		while (c.moveToNext()) {
			names.append(c.getString(1)).append(' ');
		}
		c.close();
		assertEquals("音乐 文档 图片 视频 ", names.toString());
		// Log lines carry a prefix before "|", so only the message part is matched.
		assertTrue(new String(Files.readAllBytes(Paths.get(LOG)), "utf-8").contains("|程序启动"));
	}

	@Test
	public void reinstallImportsExportedDataInstead() {
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences sp = ctx.getSharedPreferences(XmlTag.SETTING.getDesc(), 0);
		sp.edit().putString(XmlTag.IS_USED.getDesc(), "used").putInt(XmlTag.CHECK_MODE.getDesc(), 0).commit();
		new Class_CustomFolderDB(ctx).Add(new String[] { "私密", ".key" });
		Class_FileHelper.exportDB(ctx);
		Class_FileHelper.exportSP(ctx);
		sp.edit().clear().commit();
		ctx.deleteDatabase("customfolder");

		assertEquals(Log_CheckKbpwd.class.getName(), nextScreen());
		// Only the imported folder is present, not the four defaults of a first launch.
		assertEquals(1, folderCount(ctx));
	}
}

/*
 * Gives every subclass's Robolectric tests external storage rooted at /sdcard and reported as
 * mounted. It also deletes the .fof data folder before and after each test, and any 404backup file
 * left in /sdcard afterwards, so each test starts from and leaves the same empty state.
 */
package cn.talvirix.fof;

import android.os.Environment;

import cn.talvirix.fof.data.Class_FileHelper;

import java.io.File;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

/** 测试共用：外部存储指向/sdcard并已挂载，测试前后删除/sdcard/.fof/，测试后删除备份文件 */
public abstract class SdcardTest {

	@Before
	public void pointStorageAtSdcard() {
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Class_FileHelper.delDataDir("/sdcard/.fof/");
	}

	@After
	public void removeSdcardData() {
		Class_FileHelper.delDataDir("/sdcard/.fof/");
		for (File f : new File("/sdcard/").listFiles()) {
			if (f.getName().startsWith("404backup")) {
				f.delete();
			}
		}
	}
}

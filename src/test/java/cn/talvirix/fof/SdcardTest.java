package cn.talvirix.fof;

import cn.talvirix.fof.data.Class_FileHelper;

import java.io.File;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

/** 测试共用：外部存储指向/sdcard，测试后删除/sdcard/.fof/和备份文件 */
public abstract class SdcardTest {

	@Before
	public void pointStorageAtSdcard() {
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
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

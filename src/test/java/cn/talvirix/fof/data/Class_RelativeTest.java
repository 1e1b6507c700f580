/*
 * Checks that the Class_Relative constructor takes the log location from the context's files
 * folder. LogA must append a line ending in " |text\r\n" to log.txt in the sibling databases
 * folder, and must return false when that folder does not exist.
 */
package cn.talvirix.fof.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import cn.talvirix.fof.SdcardTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Class_RelativeTest extends SdcardTest {
	static final String LOG = "/data/data/cn.talvirix.fof/databases/log.txt";

	/** 应用的 files 文件夹在 filesDir 的上下文，如手机上的 /data/data/cn.talvirix.fof/files */
	private static Context withFilesDir(final String filesDir) {
		return new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public File getFilesDir() {
				return new File(filesDir);
			}
		};
	}

	@After
	public void tearDown() {
		// LogA is static, so the log location persists between tests. Each test therefore resets
		// it to the normal path, because the test below leaves it pointing at a folder with no
		// databases sibling.
		new Class_Relative(withFilesDir("/data/data/cn.talvirix.fof/files"));
		Class_FileHelper.delDataFile(LOG);
	}

	@Test
	public void logGoesToTheDatabasesFolderAndReportsAFailedWrite() throws Exception {
		Class_FileHelper.delDataFile(LOG);
		new Class_Relative(withFilesDir("/data/data/cn.talvirix.fof/files"));
		assertTrue(Class_Relative.LogA("一行"));
		assertTrue(new String(Files.readAllBytes(Paths.get(LOG)), "utf-8").endsWith(" |一行\r\n"));
		// 还没有 databases 文件夹（尚未建过数据库）时写不成
		new Class_Relative(withFilesDir("/sdcard/.fof/files"));
		// SdcardTest deleted .fof, so /sdcard/.fof has no databases folder for the log.
		assertFalse(Class_Relative.LogA("二行"));
	}
}

/*
 * Round-trips files and folders through Encrypter for each type, and checks its error codes, its
 * cleanup and its progress reports. Progress is a ContextWrapper given to setbroadcastcontent. It
 * records the state extra of every broadcast and, once a state reaches stopAt, sets m_goonrnot to
 * 0 on the Encrypter to request a stop. open reads the links in /proc/self/fd to tell whether the
 * process still holds a file open. The error codes used here are 1 for a wrong or empty password,
 * 2 for a missing source, 4 for a file of the wrong type and 5 for a stop.
 */
package cn.talvirix.fof.encmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import cn.talvirix.fof.CryptTestBase;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncrypterTest extends CryptTestBase {

	/** 记下进度，到 stopAt 时像停止按钮一样把 m_goonrnot 置 0 */
	private static class Progress extends ContextWrapper {
		final ArrayList<Integer> states = new ArrayList<Integer>();
		Encrypter stop;
		/**
		 * 101 is above the last progress value of 100, so by default nothing stops.
		 */
		int stopAt = 101;

		Progress() {
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		public void sendBroadcast(Intent intent) {
			states.add(intent.getIntExtra("state", -1));
			if (stop != null && states.get(states.size() - 1) >= stopAt) {
				stop.m_goonrnot = 0;
			}
		}
	}

	@Test
	public void everyTypeRoundTripsFilesAndFolders() throws Exception {
		byte[] data = bytes(300000, 7);
		String src = write("big.bin", data);
		for (int type = 1; type <= 3; type++) {
			Progress p = new Progress();
			Encrypter e = new Encrypter();
			e.setbroadcastcontent(p);
			String enc = DIR + "enc" + type;
			assertTrue(e.encryptsinglefile(src, enc, type, "密码" + type));
			assertEquals(0, e.geterr());
			byte[] stored = Files.readAllBytes(Paths.get(enc));
			// 1 只隐藏，内容不变；2、3 每个字节都被变换
			assertEquals(type == 1, Arrays.equals(data, stored));
			// A first state of 0 and a last state of 100 fix the range that progress must cover.
			assertEquals(0, (int) p.states.get(0));
			assertEquals(100, (int) p.states.get(p.states.size() - 1));
			String out = DIR + "out" + type + "/big.bin";
			assertTrue(e.decryptsinglefile(out, enc, type, "密码" + type));
			assertTrue(same(out, data));
		}
		for (int type = 1; type <= 2; type++) {
			write("dir/a.txt", bytes(10, 1));
			write("dir/sub/b.bin", data);
			Encrypter e = new Encrypter();
			String enc = DIR + "dir" + type + ".fof";
			assertTrue(e.encryptsingledir(DIR + "dir", enc, type));
			cn.talvirix.fof.data.Class_FileHelper.delDataDir(DIR + "dir");
			// Folder encryption builds a zip at /sdcard/Exchangetmp.tmp first, and that file must
			// be gone once the call returns.
			assertFalse(new File("/sdcard/Exchangetmp.tmp").exists());
			assertTrue(e.decryptsingledir(DIR + "dir", enc, type));
			assertTrue(same(DIR + "dir/a.txt", bytes(10, 1)));
			assertTrue(same(DIR + "dir/sub/b.bin", data));
		}
	}

	@Test
	public void wrongPasswordStopAndBadFileGiveTheirCodes() throws Exception {
		String src = write("a.txt", bytes(200000, 3));
		Encrypter e = new Encrypter();
		assertTrue(e.encryptsinglefile(src, DIR + "a.fof", 3, "right"));
		assertFalse(e.decryptsinglefile(DIR + "out.txt", DIR + "a.fof", 3, "wrong"));
		assertEquals(1, e.geterr());
		// A failed decrypt must leave no output file behind.
		assertFalse(new File(DIR + "out.txt").exists());
		// 类型 3 没有密码
		assertFalse(e.encryptsinglefile(src, DIR + "b.fof", 3, ""));
		assertEquals(1, e.geterr());
		assertFalse(e.decryptsinglefile(DIR + "out.txt", DIR + "missing.fof", 2));
		assertEquals(2, e.geterr());
		// 不是该类型的加密文件
		assertFalse(e.decryptsinglefile(DIR + "out.txt", src, 2));
		assertEquals(4, e.geterr());
		// 停止后不留下半个文件
		Progress p = new Progress();
		p.stop = e;
		// stopAt 1 triggers on the first broadcast of 1 or more, so the stop falls partway through
		// the file. Afterwards the same Encrypter succeeds, so the stop flag must be reset for
		// each new call.
		p.stopAt = 1;
		e.setbroadcastcontent(p);
		assertFalse(e.encryptsinglefile(src, DIR + "c.fof", 2));
		assertEquals(5, e.geterr());
		assertFalse(new File(DIR + "c.fof").exists());
		p.stop = null;
		assertTrue(e.encryptsinglefile(src, DIR + "c.fof", 2));
	}

	/** 本进程还开着该文件（删掉后仍开着的也算） */
	private static boolean open(String name) throws IOException {
		// Each fd entry links to the path it has open, including deleted files. Entries that close
		// during the scan throw and are skipped.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().contains(name)) {
					return true;
				}
			} catch (IOException closed) {
			}
		}
		return false;
	}

	@Test
	public void folderWorkClosesFilesReportsFailureAndKeepsNoContext() throws Exception {
		write("dir/a.txt", bytes(300000, 7));
		Encrypter e = new Encrypter();
		assertTrue(e.encryptsingledir(DIR + "dir", DIR + "dir.fof", 2));
		assertTrue(e.decryptsingledir(DIR + "dir", DIR + "dir.fof", 2));
		assertFalse(open("Exchangetmp.tmp"));
		// 读不出的文件：压缩失败
		Files.createSymbolicLink(Paths.get(DIR + "dir/b.txt"), Paths.get(DIR + "missing"));
		assertFalse(e.encryptsingledir(DIR + "dir", DIR + "dir2.fof", 2));
		assertFalse(open("Exchangetmp.tmp"));
		// 残缺的压缩文件：解压到一半出错
		new File(DIR + "dir/b.txt").delete();
		// testzip and testunzip run the two halves separately on the temp file, which lets the
		// test cut it to half its length in between.
		e.testzip(DIR + "dir");
		Path tmp = Paths.get("/sdcard/Exchangetmp.tmp");
		byte[] zip = Files.readAllBytes(tmp);
		Files.write(tmp, Arrays.copyOf(zip, zip.length / 2));
		try {
			e.testunzip(DIR + "out");
			assertTrue(false);
		} catch (IOException expected) {
		}
		Files.delete(tmp);
		// The partly written output must not stay open after the error.
		assertFalse(open(DIR + "out"));
		// 原文件夹处已有同名文件：解压不出，不能报成功（成功时调用者会删掉加密文件）
		cn.talvirix.fof.data.Class_FileHelper.delDataDir(DIR + "dir");
		write("dir", bytes(10, 1));
		assertFalse(e.decryptsingledir(DIR + "dir", DIR + "dir.fof", 2));
		// 类型 1 移不动（目标处已有非空文件夹）时也不能报成功
		write("hide/a.txt", bytes(10, 1));
		write("hide.fof/b.txt", bytes(10, 2));
		assertFalse(e.encryptsingledir(DIR + "hide", DIR + "hide.fof", 1));
		assertFalse(e.decryptsingledir(DIR + "hide", DIR + "hide.fof", 1));
		// 界面关闭后不再被留住
		WeakReference<ContextWrapper> ref = new WeakReference<ContextWrapper>(new ContextWrapper(RuntimeEnvironment.getApplication()));
		// The Encrypter must not keep a strong reference to the context: gc runs up to 50 times
		// until the wrapper is collected.
		e.setbroadcastcontent(ref.get());
		for (int i = 0; i < 50 && ref.get() != null; i++) {
			System.gc();
		}
		assertNull(ref.get());
	}
}

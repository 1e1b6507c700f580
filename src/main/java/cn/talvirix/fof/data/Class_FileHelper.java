/*
 * Static helpers for backup and restore through the folder /sdcard/.fof/. Export copies three
 * databases and the note database into that folder under their database names, and serialises each
 * preferences file to name plus .sp. importDB reverses this: it copies the files back over the
 * database paths and replays each stored map into a cleared preferences editor. zipFile packs the
 * folder into an archive on the SD root, and unzipFile unpacks one. The export and import steps
 * log and skip on failure, while createDataFile, zipFile and unzipFile throw IOException.
 */
package cn.talvirix.fof.data;

import android.content.Context;
import android.content.SharedPreferences;

import cn.talvirix.fof.explorer.Class_File_Relative;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 文件相关类：文件的创建删除，数据库与配置的导出导入，备份的压缩与解压
 */
public class Class_FileHelper {
	/** 导出目录 */
	private static final String EXPORT_PATH = "/sdcard/.fof/";
	/** 加密数据库（含密码本） */
	private static final String[] DB_NAMES = { "fofinfo", "customfolder", "code" };
	/** 便签数据库 */
	private static final String DB_NOTE = "note";
	/** 配置文件：FOF 与 程序锁 */
	private static final String[] SP_NAMES = { Class_Relative.XmlTag.SETTING.getDesc(), "lock" };
	/** 配置导出文件的后缀 */
	private static final String SP_SUFFIX = ".sp";

	/** 文件种类，序号与 getType 返回值一致 */
	public enum FileType {
		/**
		 * Declaration order must stay fixed, because ordinal values match the getType codes,
		 * FOLDER 0 through APK 6.
		 */
		FOLDER, OTHER, MUSIC, TEXT, PHOTO, VIDEO, APK
	}

	/** 判断文件种类，同 Class_File_Relative.getType */
	public static int getType(Context ctx, File file) {
		return Class_File_Relative.getType(file);
	}

	/** 删除文件 */
	public static void delDataFile(String path) {
		new File(path).delete();
	}

	/** 删除文件夹及其中全部内容 */
	public static void delDataDir(String path) {
		// Children are removed before the folder itself, because File.delete only removes an empty
		// directory.
		File dir = new File(path);
		File[] files = dir.listFiles();
		// listFiles returns null for a missing path or a plain file, which skips straight to
		// deleting the path.
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					delDataDir(f.getPath());
				} else {
					f.delete();
				}
			}
		}
		dir.delete();
	}

	/** 创建文件，已存在则不动 */
	public static void createDataFile(String path) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			// Parent folders are made first, because createNewFile throws when they are missing.
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
	}

	/** 导出加密信息、自定义文件夹和密码本数据库到SD卡 */
	public static void exportDB(Context ctx) {
		for (String name : DB_NAMES) {
			// getDatabasePath gives this app's own database file. Databases not yet created are
			// skipped inside exportFile.
			exportFile(ctx.getDatabasePath(name), name);
		}
	}

	/** 导出便签数据库到SD卡 */
	public static void exportDBNote(Context ctx) {
		exportFile(ctx.getDatabasePath(DB_NOTE), DB_NOTE);
	}

	/** 导出配置到SD卡 */
	public static void exportSP(Context ctx) {
		// Made here as well, because exportSP writes its files directly and cannot rely on
		// exportFile having created the folder.
		new File(EXPORT_PATH).mkdirs();
		for (String name : SP_NAMES) {
			try {
				ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(EXPORT_PATH + name + SP_SUFFIX));
				// Copied into a HashMap so that a Serializable object is written. getAll only
				// promises a Map.
				out.writeObject(new HashMap<String, Object>(ctx.getSharedPreferences(name, Context.MODE_PRIVATE).getAll()));
				out.close();
			} catch (IOException e) {
				Class_Relative.LogA(e.toString());
			}
		}
	}

	/** 从SD卡导入已导出的数据库和配置 */
	@SuppressWarnings("unchecked")
	public static void importDB(Context ctx) {
		for (String name : DB_NAMES) {
			importFile(ctx.getDatabasePath(name), name);
		}
		importFile(ctx.getDatabasePath(DB_NOTE), DB_NOTE);
		for (String name : SP_NAMES) {
			File file = new File(EXPORT_PATH + name + SP_SUFFIX);
			// A missing .sp file leaves that preferences file untouched rather than clearing it.
			if (!file.exists()) {
				continue;
			}
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
				Map<String, Object> map = (Map<String, Object>) in.readObject();
				in.close();
				// clear takes effect before the puts on commit, so the file ends up holding
				// exactly the imported entries.
				SharedPreferences.Editor editor = ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear();
				for (Map.Entry<String, Object> e : map.entrySet()) {
					Object v = e.getValue();
					// Each value is restored with the putter for its type. Anything unmatched is
					// cast to String, and any other type throws, skipping this file before commit.
					if (v instanceof Integer) {
						editor.putInt(e.getKey(), (Integer) v);
					} else if (v instanceof Boolean) {
						editor.putBoolean(e.getKey(), (Boolean) v);
					} else if (v instanceof Long) {
						editor.putLong(e.getKey(), (Long) v);
					} else if (v instanceof Float) {
						editor.putFloat(e.getKey(), (Float) v);
					} else if (v instanceof Set) {
						// The stored set is assumed to hold only strings.
						editor.putStringSet(e.getKey(), (Set<String>) v);
					} else {
						editor.putString(e.getKey(), (String) v);
					}
				}
				editor.commit();
			} catch (Exception e) {
				Class_Relative.LogA(e.toString());
			}
		}
	}

	/**
	 * 将文件夹压缩为SD卡根目录下的备份文件
	 * @return 备份文件的路径
	 */
	public static String zipFile(String folder) throws IOException {
		String zipName = "/sdcard/404backup" + Class_Relative.getTime() + ".4fbu";
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipName));
		// The finally block closes the stream even if zipping fails. close also writes the
		// archive's central directory.
		try {
			zipDir(out, new File(folder), "");
		} finally {
			out.close();
		}
		return zipName;
	}

	/** 将备份文件解压到文件夹，备份损坏时抛出异常 */
	public static void unzipFile(String archive, String folder) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(archive));
		try {
			// An archive that yields no entry is rejected before the target folder is created.
			ZipEntry entry = in.getNextEntry();
			if (entry == null) {
				throw new IOException("bad archive: " + archive);
			}
			new File(folder).mkdirs();
			for (; entry != null; entry = in.getNextEntry()) {
				// Entry names are joined to folder as stored, so an entry sub/b.txt lands in
				// folder/sub/b.txt.
				File file = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent folders are made because a file entry can come before, or without,
					// its directory entry.
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					// ZipInputStream reports end of stream at the end of each entry, so copy stops
					// at the current entry's end.
					copy(in, out);
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}

	private static void zipDir(ZipOutputStream out, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		// A missing or non-directory folder adds nothing and yields an empty archive, which
		// unzipFile later rejects.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// The trailing '/' is what makes ZipEntry.isDirectory true for this entry on
				// unzip.
				out.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
				out.closeEntry();
				// The prefix grows one folder per level. Example: b.txt inside sub is stored as
				// sub/b.txt.
				zipDir(out, f, prefix + f.getName() + "/");
			} else {
				out.putNextEntry(new ZipEntry(prefix + f.getName()));
				InputStream in = new FileInputStream(f);
				copy(in, out);
				in.close();
				out.closeEntry();
			}
		}
	}

	/**
	 * Copies the database byte for byte to EXPORT_PATH plus name. Nothing is written when the
	 * source file is absent.
	 */
	private static void exportFile(File db, String name) {
		if (db.exists()) {
			try {
				new File(EXPORT_PATH).mkdirs();
				InputStream in = new FileInputStream(db);
				OutputStream out = new FileOutputStream(EXPORT_PATH + name);
				copy(in, out);
				in.close();
				out.close();
			} catch (IOException e) {
				Class_Relative.LogA(e.toString());
			}
		}
	}

	private static void importFile(File db, String name) {
		File src = new File(EXPORT_PATH + name);
		if (src.exists()) {
			try {
				// The databases folder is created first, since it may not exist before any
				// database has been opened.
				db.getParentFile().mkdirs();
				InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(db);
				copy(in, out);
				in.close();
				out.close();
			} catch (IOException e) {
				Class_Relative.LogA(e.toString());
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// Loops until read returns -1 at end of stream. The 8192-byte buffer only bounds each
		// chunk.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}

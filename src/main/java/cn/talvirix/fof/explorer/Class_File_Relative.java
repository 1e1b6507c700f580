/*
 * Maps files to numeric type codes and uses those codes. getType checks the lowercased last
 * extension against comma-separated lists in Class_Relative, and the same code indexes MIME in
 * openFile. The two selection checks compare path strings by prefix, so choosing a folder covers
 * everything beneath it.
 */
package cn.talvirix.fof.explorer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import cn.talvirix.fof.R;
import cn.talvirix.fof.data.Class_Relative;

import java.io.File;
import java.util.ArrayList;

// 文件类型判断、打开文件、APK图标、选择状态判断
public class Class_File_Relative {

	/** 各类型打开时使用的MIME类型，下标即 getType 的返回值 */
	private static final String[] MIME = { "*/*", "*/*", "audio/*", "text/plain",
			"image/*", "video/*", "application/vnd.android.package-archive" };

	/**
	 * 按后缀判断文件类型：0 文件夹，1 未知，2 音乐，3 文本，4 图片，5 视频，6 APK
	 */
	public static int getType(File f) {
		if (f.isDirectory()) {
			return 0;
		}
		String name = f.getName().toLowerCase();
		int dot = name.lastIndexOf(".");
		if (dot == -1) {
			return 1;
		}
		// end keeps the dot, e.g. "Song.MP3" gives ".mp3". It only matches list entries that are
		// dotted and lowercase.
		String end = name.substring(dot);
		String[] kinds = { Class_Relative.music, Class_Relative.text,
				Class_Relative.photo, Class_Relative.video };
		for (int i = 0; i < kinds.length; i++) {
			for (String ext : kinds[i].split(",")) {
				if (ext.equals(end)) {
					// Position in kinds gives the code: music 2, text 3, photo 4, video 5. The
					// first list holding the extension wins.
					return i + 2;
				}
			}
		}
		// .apk is tested only after the lists, so listing it in one of them would win over code 6.
		return end.equals(".apk") ? 6 : 1;
	}

	/** 以对应类型的MIME打开文件 */
	public static void openFile(Context c, File f, int type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Starting an activity from a non-activity context requires a new task, so c may be any
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(f), MIME[type]);
		c.startActivity(intent);
	}

	/** 取APK文件的图标，取不到时返回未知文件图标 */
	public static Drawable getApkIcon(Context c, String path) {
		PackageManager pm = c.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(path, 0);
		if (info != null && info.applicationInfo != null) {
			ApplicationInfo app = info.applicationInfo;
			// Pointing both source dirs at the archive lets loadIcon read the icon from an APK
			// that is not installed.
			app.sourceDir = path;
			app.publicSourceDir = path;
			return app.loadIcon(pm);
		}
		return c.getResources().getDrawable(R.drawable.file_unknown);
	}

	/** 已选的路径中是否有位于该文件夹之内的 */
	public static boolean checkContain(ArrayList<String> list, String folder) {
		for (String path : list) {
			// The added '/' keeps siblings apart. Folder /a/b does not contain /a/bc/x.
			if (path.startsWith(folder + "/")) {
				return true;
			}
		}
		return false;
	}

	/** 该路径本身或其上级文件夹是否已选 */
	public static boolean isChecked(String path, ArrayList<String> list) {
		for (String item : list) {
			// Example: with /a selected, /a and /a/b are checked, but /ab is not.
			if (path.equals(item) || path.startsWith(item + "/")) {
				return true;
			}
		}
		return false;
	}
}

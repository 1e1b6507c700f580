// The encryption engine and the encrypt, open, decrypt and search jobs
package cn.talvirix.fof.explorer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import java.io.File;
import java.util.ArrayList;

public class Class_File_Relative {
	public static int getType(File f) { return 1; }
	public static void openFile(Context c, File f, int type) {}
	public static Drawable getApkIcon(Context c, String path) { return null; }
	public static boolean checkContain(ArrayList<String> list, String folder) { return false; }
	public static boolean isChecked(String path, ArrayList<String> list) { return false; }
}

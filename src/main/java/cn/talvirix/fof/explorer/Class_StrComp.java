/*
 * Orders files by name ignoring case, with folders and files mixed.
 */
package cn.talvirix.fof.explorer;

import java.io.File;
import java.util.Comparator;

// 文件按名称排序，不区分大小写
public class Class_StrComp implements Comparator<File> {

	public int compare(File a, File b) {
		return a.getName().compareToIgnoreCase(b.getName());
	}

}

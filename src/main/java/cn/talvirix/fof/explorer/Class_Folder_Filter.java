/*
 * FileFilter that accepts directories only, except those whose name ends in .fof.
 */
package cn.talvirix.fof.explorer;

import java.io.File;
import java.io.FileFilter;

public class Class_Folder_Filter implements FileFilter {

	@Override
	public boolean accept(File pathname) {
		return pathname.isDirectory() && !pathname.getName().endsWith(".fof");
	}

}

/*
 * Accepts regular files whose names do not end in ".fof", so directories are excluded.
 */
package cn.talvirix.fof.explorer;

import java.io.File;
import java.io.FileFilter;

public class Class_File_Filter implements FileFilter {

	@Override
	public boolean accept(File pathname) {
		return pathname.isFile() && !pathname.getName().endsWith(".fof");
	}

}

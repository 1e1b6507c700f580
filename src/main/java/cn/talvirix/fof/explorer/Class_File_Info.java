/*
 * Describes one listed file: its path, display name, type code ("0" for folders), checked flag and
 * folder selection state.
 */
package cn.talvirix.fof.explorer;

public class Class_File_Info {

	public String path;
	public String fileName;
	public String type;
	public int folderState;
	public boolean checked;

	public Class_File_Info(String path, String fileName, String type,
			boolean checked) {
		this.path = path;
		this.fileName = fileName;
		this.type = type;
		this.checked = checked;
		folderState = 0;
	}

}

// Folders, scan paths, help, backups and restore
package cn.talvirix.fof;

public class MainViewAdapter extends android.widget.ArrayAdapter<String> {
	public MainViewAdapter(android.content.Context c, java.util.ArrayList<String> names) { super(c, 0, names); }
}

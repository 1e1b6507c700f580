/*
 * Lists the saved scan paths and lets the user add or remove them. Adding opens the file explorer
 * with the scan extra. Because onResume calls refresh, the list is reloaded from
 * Class_Relative.getScanPath whenever the explorer returns. Each row's delete image calls
 * Class_Relative.delScanPath with that row's position and then refreshes, so later positions
 * always refer to the freshly loaded list.
 */
package cn.talvirix.fof;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.talvirix.fof.data.Class_Relative;
import cn.talvirix.fof.explorer.Act_File_Explorer;

import java.util.ArrayList;

/**
 * 扫描路径设置界面：列出已保存的扫描路径，菜单打开文件浏览器添加路径，每行的删除按钮删除该路径
 */
public class ScanPathView extends Activity {

	/**
	 * Id of the single menu entry, matched again in onOptionsItemSelected.
	 */
	private static final int ITEM0 = Menu.FIRST;

	private ListView lv;

	private ArrayList<String> paths = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.mainmanageview_autoscan_folder);
		setContentView(R.layout.scanpathview);
		lv = (ListView) findViewById(R.spv.lv);
	}

	// 从文件浏览器返回时重新读取路径
	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	/**
	 * The list and a new adapter are replaced together, so the adapter never counts or reads an
	 * older list.
	 */
	private void refresh() {
		paths = Class_Relative.getScanPath(this);
		lv.setAdapter(new ScanPathAdapter());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, ITEM0, 0, R.string.scan_path_add).setIcon(R.drawable.scan_path_add);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == ITEM0) {
			// 文件浏览器的扫描模式只列出文件夹，确认后保存所选路径
			Intent intent = new Intent(this, Act_File_Explorer.class);
			intent.putExtra("scan", true);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	class ScanPathAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.scanpathadapter, parent, false);
			}
			((TextView) convertView.findViewById(R.spa.tv)).setText(paths.get(position));
			// The listener is reset on every bind, recycled rows included. The position it
			// captures is therefore the row's current one, not the one the row was first inflated
			// for.
			convertView.findViewById(R.spa.img).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Class_Relative.delScanPath(ScanPathView.this, position);
					refresh();
				}
			});
			return convertView;
		}
	}
}

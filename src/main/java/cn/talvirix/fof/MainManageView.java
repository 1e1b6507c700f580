/*
 * Settings hub that lists four rows: scan-folder setup, local backup, cloud backup and data
 * restore. The rows are rebuilt from SharedPreferences on create and on every resume. A tap starts
 * the matching activity, except local backup, which starts SerBackUp as a service. A Handler turns
 * message codes 0 and 1 into backup success and failure toasts.
 */
package cn.talvirix.fof;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.data.Class_Relative;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 主管理界面
 * 
 * 
 */
public class MainManageView extends Activity implements
		AdapterView.OnItemClickListener {

	ListView itemlist = null;
	List<Map<String, Object>> list;
	private String SETTING = Class_Relative.XmlTag.SETTING.getDesc();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_mainmanage);
		// Reuses the login-management layout and row layout; only the list view is looked up from
		// it.
		setContentView(R.layout.loginmanageview);
		itemlist = (ListView) findViewById(R.id.loginmanage_itemlist);
		refreshListItems();
	}

	@Override
	public void onResume() {
		// Without external storage the screen closes. finish only schedules the close, so the
		// refresh below still runs.
		if (!Class_Relative.checkSdState()) {
			finish();
		}
		refreshListItems();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		Class_FileHelper.exportSP(this);
		super.onDestroy();
	}

	/**
	 * 界面刷新
	 */
	private void refreshListItems() {
		list = null;
		// Rebuilt on each call, so the scan-path status reflects edits made in ScanPathView.
		list = buildListForSimpleAdapter();
		SimpleAdapter adapter = new SimpleAdapter(this, list,
				R.layout.loginmanageview_list, new String[] { "name", "desc",
						"img" }, new int[] { R.id.loginmanageview_list_name,
						R.id.loginmanageview_list_desc,
						R.id.loginmanageview_list_img });
		itemlist.setAdapter(adapter);
		itemlist.setOnItemClickListener(this);
		// Scrolls back to the first row after each rebuild.
		itemlist.setSelection(0);
	}

	/***
	 * 列表项填充
	 * 
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private List<Map<String, Object>> buildListForSimpleAdapter() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(3);
		Map<String, Object> map;

		map = new HashMap<String, Object>();
		map.put("name", getString(R.string.mainmanageview_autoscan_folder));
		SharedPreferences settings = getSharedPreferences(SETTING, Context.MODE_PRIVATE);
		// ScanPathCount defaults to 0 when absent. Any nonzero count, such as 2, marks the row as
		// set.
		int count = settings.getInt("ScanPathCount", 0);
		if (count != 0) {
			map.put("desc", getString(R.string.mainmanageview_set));
		} else {
			map.put("desc", getString(R.string.mainmanageview_not_set));
		}
		map.put("img", R.drawable.mainmanage_list_searchpath);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("name", getString(R.string.mainmanageview_local_backup));
		map.put("desc", getString(R.string.mainmanageview_local_backup_desc));
		map.put("img", R.drawable.mainmanage_list_localbackup);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("name", getString(R.string.mainmanageview_cloud_backup));
		map.put("desc", getString(R.string.mainmanageview_cloud_backup_desc));
		map.put("img", R.drawable.mainmanage_list_cloudbackup);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("name", getString(R.string.mainmanageview_data_restore));
		map.put("desc", getString(R.string.mainmanageview_data_restore_desc));
		map.put("img", R.drawable.mainmanage_list_return);
		list.add(map);

		return list;
	}

	/****
	 * list项点击
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Intent intent = new Intent();
		// Positions match the row order in buildListForSimpleAdapter; changing one requires
		// changing the other.
		switch (position) {
		case 0:// 自动文件搜索路径设置
			Intent in = new Intent(this, ScanPathView.class);
			startActivity(in);
			break;
		case 1:// 本地备份
			Intent intent1 = new Intent(this, SerBackUp.class);
			// Backup runs as a service, so no result comes back to this screen.
			startService(intent1);
			break;
		case 2:// 云端备份
			intent.setClass(this, EmailBackupView.class);
			startActivity(intent);
			break;
		case 3:// 数据恢复
			intent.setClass(this, DataRestoreView.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * handler
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// msg.what 0 shows the success toast and 1 the failure toast; any other code is
			// ignored.
			switch (msg.what) {
			case 0:/* 备份成功 */
				Toast.makeText(MainManageView.this,
						R.string.mainmanageview_backup_ok, Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:/* 备份失败 */
				Toast.makeText(MainManageView.this,
						R.string.mainmanageview_backup_error,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

}

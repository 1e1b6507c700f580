/*
 * Home screen: a grid of seven feature tiles plus log, about and help buttons. The grid is filled
 * from two parallel arrays set up in onCreate, and a tap's position picks the activity to open.
 * The file browser, file search and system settings tiles check external storage first and show a
 * toast instead when it is missing. Back asks for confirmation, then sets LoaderView.exit and
 * finishes.
 */
package cn.talvirix.fof;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.talvirix.fof.data.Class_Relative;
import cn.talvirix.fof.note.NoteListView;

import com.waps.AppConnect;
import com.waps.UpdatePointsNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主界面
 * 
 * 
 */
public class MainView extends Activity implements AdapterView.OnItemClickListener, UpdatePointsNotifier  {

	ListView itemlist = null;
	List<Map<String, Object>> list;
	private String[] texts = null;
	private Integer[] images = null;

	/**
	 * One Intent serves every launch. setClass replaces the target each time, but extras such as
	 * "state", added for the login screen, stay on it for later launches.
	 */
	Intent intent = new Intent();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because requesting a window feature after the content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题栏

		setContentView(R.layout.mainview);

		// 日志按钮监听
		findViewById(R.id.main_log_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						intent.setClass(MainView.this, LogView.class);
						startActivity(intent);
					}
				});
		// about按钮监听
		findViewById(R.id.main_about_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						intent.setClass(MainView.this, AboutView.class);
						startActivity(intent);
					}
				});
		// help按钮监听
		findViewById(R.id.main_help_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						intent.setClass(MainView.this, ReadMeView.class);
						startActivity(intent);
					}
				});

		// 图片及相应文字
		images = new Integer[] { R.drawable.main_folder,
				R.drawable.main_filesearch, R.drawable.main_note,
				R.drawable.main_logset, R.drawable.main_setting,
				R.drawable.main_feedback, R.drawable.main_moreapp };
		// Must stay in step with images: index i of each array forms tile i, and onItemClick
		// relies on the same order.
		texts = new String[] { getString(R.string.mainview_folder_button),
				getString(R.string.mainview_button_filesearch),
				getString(R.string.mainview_button_note),
				getString(R.string.mainview_button_loginmanage),
				getString(R.string.mainview_button_mainmanage),
				getString(R.string.mainview_button_feedback),
				getString(R.string.mainview_button_moreapp) };

		// 获取gridview实例
		GridView gridView = (GridView) findViewById(R.id.main_grid);

		// 装配适配器
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, fillMap(),
				R.layout.mainveiw_griditem, new String[] { "imageView",
						"imageTitle" }, new int[] {
						R.id.mainview_griditem_imageView,
						R.id.mainview_griditem_imageTitle });
		// fillMap reads texts and images, so both must be set before this adapter is built.
		gridView.setAdapter(simpleAdapter);

		// 处理单击事件
		gridView.setOnItemClickListener(this);

	}

	/**
	 * onResume 每次启动时检测sd卡状态
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Only warns here; tiles that need storage check it again when tapped.
		if (!Class_Relative.checkSdState()) {
			Toast.makeText(this, R.string.mainview_no_sdcard_found,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * back键退出
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 退出程序
		boolean handled = keyCode == KeyEvent.KEYCODE_BACK;
		// Every back press is consumed; the activity closes only through the dialog's OK button.
		if (handled) {
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.warning)
					.setTitle(R.string.filesearch_prompt)
					.setMessage(R.string.quit)
					.setNegativeButton(R.string.filesearch_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton(R.string.filesearch_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Log.i("fof", LoaderView.exit + " main");
									// Sets the static flag on LoaderView before finishing; the
									// value is logged before and after the change.
									LoaderView.exit = true;
									Log.i("fof", LoaderView.exit + " main");
									MainView.this.finish();
								}
							}).show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/****
	 * 数据绑定
	 * 
	 * @return
	 */
	public List<Map<String, Object>> fillMap() {
		List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;

		// The loop count comes from texts, so images needs at least as many entries or images[i]
		// throws.
		int count = texts.length;
		for (int i = 0; i < count; i++) {
			map = new HashMap<String, Object>();
			map.put("imageView", images[i]);
			map.put("imageTitle", texts[i]);
			mapList.add(map);
		}

		return mapList;
	}

	/***
	 * item 选择
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Position is the tile index from fillMap, in the order of the images and texts arrays.
		switch (position) {
		case 0:// 文件浏览器
			if (Class_Relative.checkSdState()) {
				intent.setClass(this, FolderView.class);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.act_file_explorer_mount_sdcard,
						Toast.LENGTH_LONG).show();
			}
			break;
		case 1:// 文件搜索
			if (Class_Relative.checkSdState()) {
				intent.setClass(this, FileSearchView.class);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.act_file_explorer_mount_sdcard,
						Toast.LENGTH_LONG).show();
			}
			break;
		case 2:// 笔记
			intent.setClass(this, NoteListView.class);
			startActivity(intent);
			break;
		case 3:// 登录方式管理
			intent.setClass(this, LoginManageView.class);
			// State 0 starts LoginManageView normally, so its back key works and its setup screens
			// do not hold the user there.
			intent.putExtra("state", 0);
			startActivity(intent);
			break;
		case 4:// 系统设置
			if (Class_Relative.checkSdState()) {
				intent.setClass(this, MainManageView.class);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.act_file_explorer_mount_sdcard,
						Toast.LENGTH_LONG).show();
			}
			break;
		case 5:// 意见反馈
			// Opens the AppConnect feedback screen and shows a toast alongside it.
			AppConnect.getInstance(this).showFeedback();
			Toast.makeText(this, R.string.mainview_toast_feedback,
					Toast.LENGTH_LONG).show();
			break;
		case 6:
			AppConnect.getInstance(this).showOffers(this);
			break;
		}
	}

	/**
	 * Required by UpdatePointsNotifier; both point callbacks ignore their arguments.
	 */
	@Override
	public void getUpdatePoints(String arg0, int arg1) {

	}

	@Override
	public void getUpdatePointsFailed(String arg0) {

	}

};

/*
 * Screen for choosing which installed apps are locked. onCreate starts AppStartCheckService, shows
 * a progress dialog and runs AppLoadTask on a new thread. When loading ends, showAppList binds
 * lockedApps to an AppListAdapter, and clicks toggle entries through it. onPause saves the adapter
 * and starts the service again.
 */
package cn.talvirix.fof.locker;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import cn.talvirix.fof.R;
import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.data.Class_Relative;

import java.util.ArrayList;

public class AppLockerActivity extends Activity implements
		AdapterView.OnItemClickListener {

	ListView appList = null;

	AppListAdapter adapter;
	ProgressDialog loadingDialog = null;

	String settingKey = Class_Relative.XmlTag.SETTING.getDesc();
	String warningKey = "applocker_warning";

	Dialog warningDialog;
	CheckBox warningCheckBox;

	Handler handler;
	ArrayList lockedApps;

	/**
	 * Static, so the loader and handler classes can call it; the adapter gets lockedApps as filled
	 * at that moment.
	 */
	static void showAppList(AppLockerActivity activity) {
		activity.adapter = new AppListAdapter(activity, activity.lockedApps);
		activity.appList.setAdapter(activity.adapter);
		activity.appList.setOnItemClickListener(activity);
		activity.appList.setSelection(0);
	}

	static void showWarningDialog(AppLockerActivity activity) {
		activity.warningDialog = new Dialog(activity, R.style.MyDialog);
		activity.warningDialog.setContentView(R.layout.dialog_applocker_warning);
		activity.warningDialog.show();
		// The check box is found through the shown dialog's own content view, not the activity
		// layout.
		activity.warningCheckBox = (CheckBox) activity.warningDialog.findViewById(R.id.daw_cb);
		((Button) activity.warningDialog.findViewById(R.id.daw_btn))
				.setOnClickListener(new WarningConfirmListener(activity));
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applocker);
		// 启动应用启动检测服务
		startService(new Intent(this, AppStartCheckService.class));
		appList = (ListView) findViewById(R.id.applocker_package_list_lv);
		loadingDialog = ProgressDialog.show(this,
				getString(R.string.applocker_wait),
				getString(R.string.applocker_wait_detail), true);

		// Created on the UI thread before the loader thread starts, so results can be posted back
		// to it.
		handler = new LockHandler(this);
		// 启动新的线程加载APP
		new Thread(new AppLoadTask(this)).start();
	}

	public void onPause() {
		super.onPause();
		try {
			// adapter is still null if the user leaves before loading finishes; the catch absorbs
			// that.
			adapter.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Class_FileHelper.exportSP(this);
		// 启动应用启动检测服务
		startService(new Intent(this, AppStartCheckService.class));
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The position indexes the adapter built in showAppList.
		adapter.toggle(position);

	}

}

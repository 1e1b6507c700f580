/*
 * Polls the foreground task about once a second on a main-thread handler, from onCreate until
 * onDestroy removes the callback. When the package installer becomes the top package after some
 * other package, it opens UninstallWarningActivity in a new task. This app's own package is
 * skipped without updating lastPackage.
 */
package cn.talvirix.fof;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import cn.talvirix.fof.locker.UninstallWarningActivity;

/**
 * 卸载检测服务：运行期间约每秒查看一次前台任务，程序安装器（卸载界面）每次来到前台时打开一次卸载警告
 */
public class UninstallCheckService extends Service {

	// 程序安装器的包名，同 UninstallWarningActivity
	private static final String INSTALLER = "com.android.packageinstaller";

	private Handler handler = new Handler();

	// 上一次在前台的程序，本软件（卸载警告）不计，继续卸载时不再警告
	private String lastPackage = "";

	private Runnable check = new Runnable() {
		@Override
		public void run() {
			String top = getTopPackage((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
			// Example: launcher, then installer (warning opens), then this app's warning, then
			// installer again. lastPackage stays the installer across the warning, so no second
			// warning appears.
			if (!top.equals(getPackageName())) {
				if (top.equals(INSTALLER) && !lastPackage.equals(INSTALLER)) {
					Intent intent = new Intent(UninstallCheckService.this, UninstallWarningActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				lastPackage = top;
			}
			handler.postDelayed(this, 1000);
		}
	};

	/** 前台任务最上层界面的包名，没有任务时为空串 */
	public static String getTopPackage(ActivityManager activityManager) {
		// 用迭代器读取，任务列表同时被改动也不出错
		for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(1)) {
			// getRunningTasks(1) returns at most one task, so the loop returns the first task's
			// top package at once.
			return task.topActivity.getPackageName();
		}
		return "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler.post(check);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(check);
		super.onDestroy();
	}
}

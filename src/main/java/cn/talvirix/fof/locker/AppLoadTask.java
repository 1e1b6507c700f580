/*
 * Runnable that builds the app list for AppLockerActivity. It queries every launcher activity,
 * skips this app, and records icon, label, package and lock state for each one. The list is
 * assigned to activity.lockedApps before the empty message is sent, so the handler always reads a
 * finished list.
 */
package cn.talvirix.fof.locker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 加载可启动的已安装程序及其锁定状态，存入 activity.lockedApps 后通知 activity.handler
 */
public class AppLoadTask implements Runnable {

	private AppLockerActivity activity;

	public AppLoadTask(AppLockerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		PackageManager pm = activity.getPackageManager();
		SharedPreferences lock = activity.getSharedPreferences("lock", Context.MODE_PRIVATE);
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		ArrayList<Map<String, Object>> apps = new ArrayList<Map<String, Object>>();
		for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
			String packageName = info.activityInfo.packageName;
			// 本软件自身不锁定，它的密码界面就在这里
			if (packageName.equals(activity.getPackageName())) {
				continue;
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("icon", info.loadIcon(pm));
			map.put("name", info.loadLabel(pm).toString());
			map.put("package", packageName);
			// Checks for presence only, so a package with any stored value, true or false, shows
			// as locked.
			map.put("locked", lock.contains(packageName));
			apps.add(map);
		}
		activity.lockedApps = apps;
		activity.handler.sendEmptyMessage(0);
	}
}

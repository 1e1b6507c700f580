/*
 * Background service that holds the lock state of each app in the static lockMap. onStart reloads
 * the map from the lock shared preferences, and onCreate launches LockStateTask with the activity
 * manager and an intent flagged NEW_TASK. unlockAll marks every key true, and other classes read
 * the public map directly.
 */
package cn.talvirix.fof.locker;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import cn.talvirix.fof.data.Class_Relative;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("unchecked")
public class AppStartCheckService extends Service {

	String settingKey = Class_Relative.XmlTag.SETTING.getDesc();
	String checkModeKey = Class_Relative.XmlTag.CHECK_MODE.getDesc();
	// 存储所有应用锁态的map
	public static Map lockMap;
	// 服务已销毁，LockStateTask 据此结束
	volatile boolean destroyed = false;

	/**
	 * lockMap is null until onStart has run. Replacing the values of existing keys is not a
	 * structural change, so putting while iterating the key set is allowed.
	 */
	public static void unlockAll() {
		Iterator i = lockMap.keySet().iterator();
		while (i.hasNext()) {
			String key = i.next().toString();
			lockMap.put(key, true);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	public void onCreate() {
		super.onCreate();
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		new LockStateTask(this, activityManager, intent).execute((Void[]) null);
	}

	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@SuppressWarnings("unchecked")
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// 加载map
		SharedPreferences settings = this.getSharedPreferences(
				"lock", Context.MODE_PRIVATE);
		if (settings == null)
			lockMap = new HashMap(0);
		else {
			lockMap = settings.getAll();
			// An empty result is swapped for a new HashMap.
			if (lockMap.isEmpty())
				lockMap = new HashMap(0);
		}
	}
}

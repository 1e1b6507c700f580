/*
 * Background loop that polls the top package each second until service.destroyed is set or the
 * sleep is interrupted. When the top package changes to one mapped to FALSE in
 * AppStartCheckService.lockMap, the loop publishes progress. onProgressUpdate then runs on the
 * main thread and starts the PIN or pattern screen chosen by the check mode, reusing the single
 * intent given to the constructor.
 */
package cn.talvirix.fof.locker;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import cn.talvirix.fof.UninstallCheckService;
import cn.talvirix.fof.login.Log_CheckKbpwd;
import cn.talvirix.fof.login.Log_PicPwd;

import java.util.Map;

/**
 * 程序启动检测：约每秒读取一次前台程序，锁定且未解锁的程序来到前台时打开一次所选验证方式的密码界面；服务销毁后结束
 */
public class LockStateTask extends AsyncTask<Void, Void, Void> {

	private AppStartCheckService service;
	private ActivityManager activityManager;
	private Intent intent;
	// 上一次在前台的程序
	private String lastPackage = "";

	public LockStateTask(AppStartCheckService service,
			ActivityManager activityManager, Intent intent) {
		this.service = service;
		this.activityManager = activityManager;
		this.intent = intent;
	}

	@Override
	protected Void doInBackground(Void... params) {
		while (!service.destroyed) {
			String top = UninstallCheckService.getTopPackage(activityManager);
			Map lockMap = AppStartCheckService.lockMap;
			// lockMap 在服务的 onStart 之后才载入
			if (lockMap != null) {
				// Only a change of top package triggers a check, so an app that stays in front is
				// challenged once. The value must be exactly FALSE, so true or missing keys never
				// trigger.
				if (!top.equals(lastPackage) && Boolean.FALSE.equals(lockMap.get(top))) {
					publishProgress();
				}
				lastPackage = top;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		// The default 2, and any value other than 0 or 1, starts no screen.
		int checkMode = service.getSharedPreferences(service.settingKey, Context.MODE_PRIVATE)
				.getInt(service.checkModeKey, 2);
		if (checkMode == 0) {
			// 数字密码验证
			intent.setClass(service, Log_CheckKbpwd.class);
		} else if (checkMode == 1) {
			// 图案密码验证
			intent.setClass(service, Log_PicPwd.class);
			// The extra is added only for the pattern screen. Since the intent is reused, it stays
			// set on later launches.
			intent.putExtra("state", 0);
		} else {
			return;
		}
		service.startActivity(intent);
	}
}

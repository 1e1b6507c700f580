/*
 * Started service that runs a local backup off the main thread. It first posts an in-progress
 * notification. A worker thread then exports the databases, the note database and the preferences
 * into /sdcard/.fof/, zips that folder, and swaps in a finish notification that names the archive.
 * If zipping throws IOException, the notification is cancelled. Either way the service stops
 * itself when the thread ends.
 */
package cn.talvirix.fof;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.data.Class_Relative;

import java.io.IOException;

/**
 * 本地备份服务：把数据库和配置导出到/sdcard/.fof/，再压缩为SD卡根目录下的备份文件，
 * 通知栏显示备份中与备份完成，结束后停止自身
 */
public class SerBackUp extends Service {

	/**
	 * Both notifications use this id, so the finish notice replaces the in-progress one rather
	 * than adding a second.
	 */
	private static final int NOTIFY_ID = 404;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify(NOTIFY_ID, notification(R.string.service_back_up_action_title,
				getString(R.string.service_back_up_action_body)));
		new Thread(new Runnable() {
			public void run() {
				try {
					Class_FileHelper.exportDB(SerBackUp.this);
					Class_FileHelper.exportDBNote(SerBackUp.this);
					Class_FileHelper.exportSP(SerBackUp.this);
					String zipName = Class_FileHelper.zipFile("/sdcard/.fof/");
					nm.notify(NOTIFY_ID, notification(R.string.service_back_up_finish_title,
							getString(R.string.service_back_up_finish_body) + zipName));
				} catch (IOException e) {
					Class_Relative.LogA("备份失败 " + e.toString());
					nm.cancel(NOTIFY_ID);
				}
				stopSelf();
			}
		}).start();
		// The system does not recreate the service on its own if it is killed during a backup.
		return START_NOT_STICKY;
	}

	@SuppressWarnings("deprecation")
	private Notification notification(int title, String body) {
		return new Notification.Builder(this).setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(title)).setContentText(body).build();
	}
}

// Folders, scan paths, help, backups and restore
package cn.talvirix.fof;

public class SerBackUp extends android.app.Service {
	@Override
	public android.os.IBinder onBind(android.content.Intent intent) { return null; }
}

// The app locker and the uninstall warning (locker package, UninstallCheckService)
package cn.talvirix.fof;

public class UninstallCheckService extends android.app.Service {
	@Override
	public android.os.IBinder onBind(android.content.Intent intent) { return null; }
}

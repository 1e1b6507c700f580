/*
 * Splash screen that starts the AppConnect instance and `UninstallCheckService` and ignores the
 * back key. On each resume it either finishes, when the static `exit` flag is set, or runs
 * `CheckUse`. On first launch, `CheckUse` restores the database from "/sdcard/.fof/" if that
 * directory exists; otherwise it creates the directory and seeds four default folders. It then
 * writes a data file there on every run. After 3 seconds it opens the guide or a password screen,
 * based on `IS_USED` and `CHECK_MODE`.
 */
package cn.talvirix.fof;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.talvirix.fof.data.Class_CustomFolderDB;
import cn.talvirix.fof.data.Class_DBManager;
import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.data.Class_Relative;
import cn.talvirix.fof.guide.Guide_0;
import cn.talvirix.fof.login.Log_CheckKbpwd;
import cn.talvirix.fof.login.Log_PicPwd;

import com.waps.AppConnect;

import java.io.File;
import java.io.IOException;

/**
 * 软件加载界面
 */

public class LoaderView extends Activity {

	/**
	 * Static, so another screen can set it; the next `onResume` then finishes this activity and
	 * resets the flag instead of running the checks again.
	 */
	public static boolean exit = false;

	private String outStoragePath = "/sdcard/"; // SD卡根目录

	private String SETTING = Class_Relative.XmlTag.SETTING.getDesc();

	private String IS_USED = Class_Relative.XmlTag.IS_USED.getDesc();

	private String CHECK_MODE = Class_Relative.XmlTag.CHECK_MODE.getDesc();

	private String FIRST_USED = Class_Relative.XmlTag.FIRST_USED.getDesc();

	private Class_CustomFolderDB cfDB;

	private Class_DBManager myDB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loaderview);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		AppConnect.getInstance(this);
		startService(new Intent(this, UninstallCheckService.class));
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is consumed, so it cannot leave the splash screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (exit) {
			exit = false;
			finish();
		} else {
			Class_Relative.LogA(getString(R.string.loaderview_app_start));
			CheckUse();
		}
	}

	@Override
	public void onDestroy() {
		AppConnect.getInstance(this).finalize();
		super.onDestroy();
	}

	private void CheckUse() {

		// 从本地读取信息，判断是第一次登陆还是回到登陆界面
		SharedPreferences settings = getSharedPreferences(SETTING, Context.MODE_PRIVATE); // 打开配置文件
		String firstused = settings.getString(FIRST_USED, null); // 读取配置文件
		// `FIRST_USED` is missing only before the first run; it is written at once, so this branch
		// runs a single time per install.
		if (firstused == null) {
			// 如果提取不到配置信息，说明是第一次运行
			settings.edit().putString(FIRST_USED, "used").commit(); // 向配置文件中写下第一次登陆
			// An existing directory means an earlier install left an exported backup, so the
			// database is imported instead of seeded.
			if (new File("/sdcard/.fof/").exists()) {
				// 此种情况是软件被删除后再重新安装 且存在导出的库文件，则导入数据库
				Class_FileHelper.importDB(this);

			} else {
				// 否则是第一次安装，创建文件夹
				String filePath = "/sdcard/.fof/";
				new File(filePath).mkdir();
				// 向自定义文件夹数据库中导入自定义文件夹
				cfDB = new Class_CustomFolderDB(LoaderView.this);
				// The query runs before the inserts; its result is not used.
				cfDB.SelectALL(); // 同步查询数据库
				cfDB.Add(new String[] { getString(R.string.folderview_music),
						Class_Relative.music });
				cfDB.Add(new String[] { getString(R.string.folderview_text),
						Class_Relative.text });
				cfDB.Add(new String[] { getString(R.string.folderview_photo),
						Class_Relative.photo });
				cfDB.Add(new String[] { getString(R.string.folderview_video),
						Class_Relative.video });
				cfDB.close();
				// 同步查询内部数据库
				myDB = new Class_DBManager(LoaderView.this);
				myDB.SelectALL();
				myDB.close();

				Class_Relative.LogA(getString(R.string.log_checkpwd_login_ok));
			}
		}
		// Runs on every check, not only on first use.
		try {
			Class_FileHelper.createDataFile(outStoragePath + ".fof/"
					+ "重要文件，请勿删除.txt");
		} catch (IOException e) {
			e.printStackTrace();
		}
		String checkuse = getSharedPreferences(SETTING, Context.MODE_PRIVATE).getString(IS_USED,
				null); // 读取是否已使用过的标记
		// A missing `IS_USED` flag sends the user to the guide after 3000 ms.
		if (checkuse == null) {
			// 如果提取不到配置信息，说明是第一次运行，进入使用教程
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent i = new Intent(LoaderView.this, Guide_0.class);
					startActivity(i);
					Class_Relative.LogB("进入使用教程");
				}
			}, 3000);
		} else {
			// 如果提取得到配置信息说明已经有密码
			if (settings.getInt(CHECK_MODE, 2) == 0) {
				// 提供数字密码验证界面
				Class_Relative.LogB("进入密码验证");
				// `CHECK_MODE` defaults to 2 when unset; 0 opens the numeric password screen and 1
				// the pattern screen, and any other value opens nothing.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Intent i = new Intent(LoaderView.this,
								Log_CheckKbpwd.class);
						i.putExtra("state", 0);
						startActivity(i);

					}
				}, 3000);

			} else if (settings.getInt(CHECK_MODE, 2) == 1) {
				// 提供图案验证界面
				Class_Relative.LogB("进入密码验证");
				// The pattern screen gets the same "state" 0 extra as the numeric one.
				new Handler().postDelayed(new Runnable() {

					@Override

					public void run() {
						Intent i = new Intent(LoaderView.this, Log_PicPwd.class);
						i.putExtra("state", 0);
						startActivity(i);
					}
				}, 3000);
			}
		}
	}
}

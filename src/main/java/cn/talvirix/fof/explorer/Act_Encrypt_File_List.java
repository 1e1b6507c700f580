/*
 * Runs a batch encryption of files and folders on a worker thread and shows each item's progress
 * in a list. The paths, their per-item types, the encryption mode and an optional password arrive
 * as Intent extras. The main-thread handler and the worker's handler pass messages back and forth,
 * and the index current tracks which item is being worked on. Progress broadcasts from the
 * Encrypter are turned into handler messages that update the list. Each success is recorded in the
 * database and the original is deleted. A single summary dialog ends the run.
 */
package cn.talvirix.fof.explorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvirix.fof.R;
import cn.talvirix.fof.data.Class_DBManager;
import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.data.Class_Relative;
import cn.talvirix.fof.encmodule.Encrypter;

import java.io.File;
import java.util.ArrayList;

// 加密的列表
public class Act_Encrypt_File_List extends Activity {
	/* 声明数据对象 */
	private ArrayList<Class_Encrypt_File_Info> select_item = new ArrayList<Class_Encrypt_File_Info>();

	private TextView tv; // 用于显示加密进度的信息
	private Button btn1;
	private ListView lv;
	private Adapter_Encrypt_info adapter;

	private String show_text;
	/**
	 * Number of items in the batch. Together with current, it decides when the run is complete:
	 * current == sum means every item has reported success or failure.
	 */
	private int sum;

	private Class_Encrypt_File_Info efi;
	/**
	 * Index of the item being encrypted. The main handler increments it in cases 2 and 3, and
	 * encryptAction reads it from the worker thread.
	 */
	private int current = 0;
	private Class_DBManager myDB;

	private Handler mMainHandler, mChildHandler;
	private MyThread mt;
	private Bundle bundle = new Bundle();
	private Message message;

	private Encrypter encr;

	private int encrypt_type = 1; // 加密类型
	/**
	 * Written on the worker thread for each item: 0 means success, and any other value is sent to
	 * the main thread as a failure code.
	 */
	private int encrypt_result_code = 0; // 用于保存加密结果，加密失败的时候，显示提示信息

	private String passWord = ""; // 私有加密模式的密码

	/**
	 * Set once the summary dialog has been shown. It stops a second dialog from appearing, and
	 * after that it makes the bottom button close the activity instead of offering to stop.
	 */
	private boolean hasDialog = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.filesearch_running));
		setContentView(R.layout.layout_encrypt_list);
		show_text = getString(R.string.encrypt_text_info);
		hasDialog = false;

		/* 打开数据文件 */
		myDB = new Class_DBManager(Act_Encrypt_File_List.this);

		ArrayList<String> buf = this.getIntent().getStringArrayListExtra(
				"list");
		ArrayList<Integer> buffer = this.getIntent().getIntegerArrayListExtra(
				"type");
		encrypt_type = this.getIntent().getIntExtra("encrypt_type", 1);
		// The password extra is read only in private mode (type 3). In the other modes passWord
		// stays empty.
		if (encrypt_type == 3) { // 私密加密模式
			try {
				passWord = this.getIntent().getStringExtra("pass");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if ((buf == null) || (buffer == null)) {
			Toast.makeText(Act_Encrypt_File_List.this,
					getResources().getString(R.string.encrypt_no_item_info), Toast.LENGTH_LONG)
					.show();
			finish();
			return;
		}

		// The two lists are matched by index, one path to one type, so a size mismatch or an empty
		// batch closes the screen before any work starts.
		if ((buf.size() == 0) || (buf.size() != buffer.size())) {
			Toast.makeText(Act_Encrypt_File_List.this,
					getResources().getString(R.string.encrypt_no_item_info), Toast.LENGTH_LONG)
					.show();
			finish();
			return;
		}
		init(buf, buffer);
	}

	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A fresh Bundle is used for each broadcast. The "state" extra becomes the progress
			// value of a what=1 message, so the list is only updated on the main thread.
			bundle = new Bundle();
			bundle.putInt("progress", intent.getIntExtra("state", 0));
			message = mMainHandler.obtainMessage();
			message.setData(bundle);
			message.what = 1;
			mMainHandler.sendMessage(message);
		}
	};
	private IntentFilter progressFilter = new IntentFilter("en_module_state");

	@Override
	public void onResume() {
		super.onResume();
		// 如果没有弹出提示信息，而且所有任务已经结束
		if ((hasDialog != true) && (current == sum)) {
			showResult();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!isFinishing()) { // 只是被遮住或关屏时加密继续，onDestroy 结束工作线程
			return;
		}
		// This runs only when the activity is really finishing. It clears encr.m_goonrnot and
		// quits the worker looper so no further items are taken up.
		encr.m_goonrnot = 0;
		try {
			mChildHandler.getLooper().quit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// The database is exported before teardown, so rows added during this run are included.
		Class_FileHelper.exportDB(this);
		try {
			unregisterReceiver(progressReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mChildHandler.getLooper().quit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mt.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void init(ArrayList<String> buf, ArrayList<Integer> buffer) {
		encr = new Encrypter();
		encr.setbroadcastcontent(Act_Encrypt_File_List.this);
		// The receiver is registered before the worker thread starts, so progress from the first
		// item is already caught.
		registerReceiver(progressReceiver, progressFilter);
		/* 把传入的文件转换为类对象，方便ListView处理数据 */
		sum = buf.size();
		Class_Encrypt_File_Info ef;
		
		
		for (int i = 0; i < sum; i++) {
			// Each entry starts with progress 0 and state 0 and keeps its own type from the
			// parallel list.
			ef = new Class_Encrypt_File_Info(buf.get(i), 0, 0, buffer.get(i));
			select_item.add(ef);
		}
		
		tv = (TextView) findViewById(R.enl.enlinfo);
		btn1 = (Button) findViewById(R.enl.button1);
		btn1.setText(R.string.encrypt_list_button);
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Once the summary has been shown, the same button simply closes the screen.
				if (hasDialog == true) {
					finish();
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Act_Encrypt_File_List.this);
				builder.setTitle(R.string.act_encrypt_file_list_stop_encode)
						.setPositiveButton(getString(R.string.global_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Confirming stop clears encr.m_goonrnot, quits the worker
										// looper and shows the summary straight away. Because
										// current < sum here, showResult marks the current item as
										// failed with code 5.
										encr.m_goonrnot = 0;
										try {
											mChildHandler.getLooper().quit();
										} catch (Exception e) {
											e.printStackTrace();
										}
										showResult();
									}
								})
						.setNegativeButton(getString(R.string.global_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								// Returning true consumes every key, so the Back key cannot
								// dismiss the stop dialog. The user has to pick OK or Cancel.
								return true;
							}
						});
				AlertDialog ad = builder.create();
				ad.show();
			}
		});

		lv = (ListView) findViewById(R.enl.encrypt_list);
		adapter = new Adapter_Encrypt_info(this, lv, select_item);
		lv.setAdapter(adapter);

		
		mMainHandler = new Handler() {
			public void handleMessage(Message msg) {

				switch (msg.what) {
				// The worker sends this message only after mChildHandler exists, so dispatching
				// from here is safe. get(0) is the same as get(current), because current is still
				// 0.
				case 0:
					bundle = new Bundle();
					bundle.putString("path", select_item.get(0).info); // 路径
					bundle.putInt("type", select_item.get(0).type); // 类型
					message = mChildHandler.obtainMessage(); // 将Bundle封装到Message
					message.setData(bundle);
					message.what = 0;
					mChildHandler.sendMessage(message); // 将Message发送出去
					// 设置状态
					efi = select_item.get(current);
					efi.setProgress(0);
					efi.setState(1);
					adapter.updateData(current, efi);
					adapter.notifyDataSetChanged();

					// In show_text, "^" is replaced by the total and "&" by the 1-based item
					// number. For 5 items this reads as item 1 of 5.
					tv.setText(show_text.replace("^",
							String.valueOf(sum)).replace("&", "1"));

					break;
				case 1:
					if (current < sum) {
						efi = select_item
								.get(current);
						int count = msg.getData().getInt("progress");
						// A progress value of 0 switches the item from the spinning indicator,
						// turned on for folders in encryptAction, back to a percentage bar.
						if (count == 0) {
							efi.setCycle(false);
						}
						efi.setProgress(count);
						adapter.updateData(current, efi);
						adapter.notifyDataSetChanged();
					}

					break;
				case 2:
					// 设置状态
					efi = select_item.get(current);
					efi.setProgress(100);
					efi.setState(2);
					adapter.updateData(current, efi);
					adapter.notifyDataSetChanged();
					// The index is advanced before the next item is dispatched. When it reaches
					// sum, the else branch shows the summary.
					++current;

					if (current < sum) {
						bundle = new Bundle();
						bundle.putString("path", select_item.get(current).info); // 路径
						bundle.putInt("type", select_item.get(current).type); // 类型
						message = mChildHandler.obtainMessage(); // 将Bundle封装到Message
						message.setData(bundle);
						message.what = 0;
						mChildHandler.sendMessage(message); // 将Message发送出去
						// 设置状态
						efi = select_item
								.get(current);
						efi.setProgress(0);
						efi.setState(1);
						adapter.updateData(current, efi);
						adapter.notifyDataSetChanged();
						// Scrolls so the new item is visible. For example, if rows 0 to 6 are
						// visible and current becomes 7, the list jumps to row 6.
						if (current > lv.getLastVisiblePosition()) {
							// 当前项(current)超出了显示范围，跳到第(current-1)项处
							lv.setSelection(current - 1);
						}
						tv.setText(show_text.replace("^",
								String.valueOf(sum)).replace("&",
								String.valueOf(current + 1)));
					} else {
						showResult();
					}
					break;
				case 3: // 加密失败
					efi = select_item.get(current);
					efi.setProgress(0);
					efi.setState(3);
					// Stores the code returned by encryptAction, which can be 2, 5 or another
					// Encrypter error, so the adapter can show it on the failed row.
					efi.setResultState(msg.getData().getInt("result"));
					adapter.updateData(current, efi);
					adapter.notifyDataSetChanged();

					++current;

					if (current < sum) {
						bundle = new Bundle();
						bundle.putString("path", select_item.get(current).info); // 路径
						bundle.putInt("type", select_item.get(current).type); // 类型
						message = mChildHandler.obtainMessage(); // 将Bundle封装到Message
						message.setData(bundle);
						message.what = 0;
						mChildHandler.sendMessage(message); // 将Message发送出去
						// 设置状态
						efi = select_item
								.get(current);
						efi.setProgress(0);
						efi.setState(1);
						adapter.updateData(current, efi);
						adapter.notifyDataSetChanged();
						if (current > lv.getLastVisiblePosition()) {
							// 当前项(current)超出了显示范围，跳到第(current-1)项处
							lv.setSelection(current - 1);
						}
						tv.setText(show_text.replace("^",
								String.valueOf(sum)).replace("&",
								String.valueOf(current + 1)));
					} else {
						showResult();
					}

					break;
				}
			}
		};

		mt = new MyThread();
		mt.start();
	}

	class MyThread extends Thread {
		public void run() {
			setName("MyThread");
			// The looper is prepared before mChildHandler is created, so that handler is bound to
			// this thread and encryptAction runs off the UI thread.
			Looper.prepare();
			mChildHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:
						encrypt_result_code = encryptAction(msg.getData()
								.getString("path"), msg.getData()
								.getInt("type"));
						if (encrypt_result_code == 0) {
							mMainHandler.sendEmptyMessage(2);
						} else { // 加密失败
							Message mMessage = mMainHandler.obtainMessage();
							Bundle bundle = new Bundle(); // 工作线程用自己的Bundle，不与主线程共用
							bundle.putInt("result", encrypt_result_code);
							mMessage.what = 3;
							mMessage.setData(bundle);
							mMainHandler.sendMessage(mMessage);
						}
						break;
					}
				}
			};
			// Creating the handler first and only then telling the main thread to start guarantees
			// that mChildHandler is not null when case 0 uses it.
			mMainHandler.sendEmptyMessage(0);
			Looper.loop();
		}
	}

	// 加密功能
	private int encryptAction(String path, int type) {
		boolean result = false;
		int resultCode = 0;
		// result 执行加密函数后的结果
		// folder 文件类型(文件夹/文件)
		// tmp_path 加密后的临时文件路径(用于存放加密后的文件)

		File workDir = new File("/sdcard/.fof/");
		if (!workDir.exists()) {
			workDir.mkdir();
		}
		String folder = null;
		// The temporary name is the md5 of the path plus the current time, which keeps repeated
		// encryptions of the same path from sharing one output file.
		String tmp_path = "/sdcard/.fof/"
				+ Class_Relative.md5(path + System.currentTimeMillis())
				+ ".fof";
		if (encrypt_type == 3) {
			encr.setKey(passWord);
		}
		// The hash must be taken before encryption, because the source is deleted, or for hidden
		// folders moved away, by the time encryption finishes.
		String hash = encr.getfilehash(path); // 加密前取原文件的HASH：只隐藏的文件夹加密后已被移走

		if (new File(path).isFile()) {
			folder = "0";
			try {
				result = encr.encryptsinglefile(path, tmp_path, encrypt_type);
				resultCode = encr.geterr(); // 读取错误信息
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			folder = "1";
			efi = select_item.get(current);
			// Folders give no percentage at first, so the row shows a spinning indicator until a
			// 0-progress broadcast turns it off.
			efi.setCycle(true);
			try {
				result = encr.encryptsingledir(path, tmp_path, encrypt_type);
				resultCode = encr.geterr(); // 读取错误信息
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (result) { // 如果加密成功
			// 私密模式下保存密码的MD5
			String keyMd5 = "";
			if (encrypt_type == 3) {
				// Only the md5 of the private password is stored. In other modes the column is an
				// empty string.
				keyMd5 = Class_Relative.md5(this.passWord);
			}
			// Row layout: original path, encrypted file, folder flag ("1" for a folder, "0" for a
			// file), original hash, mode, password md5, item type.
			String[] info = { path, tmp_path, folder, hash,
					encrypt_type + "", keyMd5, type + "" };
			myDB.Add(info);
			myDB.close();
			// The original is deleted only after the row has been written, so a successful
			// encryption is always recorded before its source disappears.
			if (folder.equals("1")) {
				Class_FileHelper.delDataDir(path); // 删除文件夹
			} else {
				Class_FileHelper.delDataFile(path); // 删除文件
			}

			Class_Relative.LogA(getString(R.string.act_encrypt_file_list_encode_ok));
		} else { // 加密不成功
			Class_Relative.LogA(getString(R.string.act_encrypt_file_list_encode_error));
		}

		// Encrypter error 1 is reported as code 5, the same code showResult gives to an item cut
		// off by a stop.
		if (resultCode == 1) {
			resultCode = 5;
		}
		// A failure with no error code still has to count as a failure, because the worker treats
		// 0 as success. Without this change, such a failure would reach case 2.
		if (!result && resultCode == 0) { // 失败而底层没有错误码（如源文件已不在、打包文件夹时出错）
			resultCode = 2;
		}

		return resultCode;

	}

	private void showResult() {

		tv.setText(R.string.act_encrypt_file_list_encode_ok);
		if (hasDialog == false) {
			hasDialog = true;
			try {
				mChildHandler.getLooper().quit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				mt.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String buf;
			// In encrypt_result_info, "^" is the total, "&" is the number of items processed and
			// "*" is the number never reached. For 5 items stopped during the third, that is 5, 2
			// and 3.
			if (current == sum) {
				buf = getResources()
						.getString(R.string.encrypt_result_info)
						.replace("^", String.valueOf(sum))
						.replace("&", String.valueOf(current))
						.replace("*", String.valueOf(sum - current));
			} else {
				buf = getResources()
						.getString(R.string.encrypt_result_info)
						.replace("^", String.valueOf(sum))
						.replace("&", String.valueOf(current))
						.replace("*", String.valueOf(sum - current));
				// 设置状态
				efi = select_item.get(current);
				efi.setCycle(false);
				efi.setProgress(0);
				efi.error_code = 5;
				efi.state = 3;
				adapter.updateData(current, efi);
				adapter.notifyDataSetChanged();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(
					Act_Encrypt_File_List.this);
			builder.setTitle(R.string.act_encrypt_file_list_encode_result)
					.setMessage(buf)
					.setPositiveButton(getString(R.string.global_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									btn1.setText(R.string.decrypt_button_stop_finish);
								}
							}).setCancelable(false);
			AlertDialog ad = builder.create();
			try {
				ad.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 刷新根目录
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
				.parse("file://" + Environment.getExternalStorageDirectory())));

	}

	/**
	 * Back is always consumed, so the screen can only be left through the stop or finish button.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}

/*
 * Shows the encrypted entries of one folder, or every entry whose original path matches a search
 * term, and lets the user open or decrypt one of them. Tapping a row shows an action chooser.
 * Opening decrypts into a temporary file under .fof and launches it, while decrypting restores the
 * original file and removes its database record. The work runs on DecryptThread; progress arrives
 * as "en_module_state" broadcasts that mHandler feeds to the progress dialog, and the thread ends
 * with message 2 on success or 3 on failure. decryptAction fills shared fields from the database
 * row before the thread starts, and the thread reads them.
 */
package cn.talvirix.fof;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.talvirix.fof.data.Class_DBManager;
import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.data.Class_Relative;
import cn.talvirix.fof.encmodule.Encrypter;
import cn.talvirix.fof.explorer.Act_File_Explorer;
import cn.talvirix.fof.explorer.Class_File_Relative;

import java.io.File;

public class EncryptedListView extends Activity {
	private ImageView encryptedfilelist_add_file_img;
	private RelativeLayout encryptedfilelist_add_file_layout;
	private ListView lv1;
	private Class_DBManager myDB;
	private Cursor myCursor;
	private Encrypter decr;
	/**
	 * Values of the chosen row, set by decryptAction on the UI thread and read by DecryptThread.
	 */
	private String EncodeMethod, newPath, passMd5, oriHashFile, hashFile, oriPath;
	/**
	 * currentItem is the tapped list position, which the action chooser uses to look up the row.
	 */
	private int fileID, currentItem;
	private boolean isFolder = false;
	private DecryptThread mDecryptThread = null;
	private ProgressDialog progressDialog = null;
	private Handler mHandler = null;
	private IntentFilter progressFilter = new IntentFilter("en_module_state");
	private Message message;
	private Bundle bundle = new Bundle();
	/**
	 * pass is the password typed for method 3; it is set only after its md5 matches.
	 */
	private String pass, foldername = "", to_search = "";
	private int folderid = 0;
	/**
	 * delFile chooses between restoring the file in place (true) and opening a temporary copy
	 * (false).
	 */
	private boolean is_search = false, delFile = false;
	private AlertDialog.Builder builder;
	private String[] openItems;
	private AlertDialog dialog;
	private EncryptedListAdapter adapter;
	/**
	 * Decrypted copy opened after message 2; onResume deletes the file at this path.
	 */
	private String tmpPath;

	/**
	 * Turns each progress broadcast into message 1, with the "state" extra carried as "progress";
	 * the one bundle field is cleared and refilled each time.
	 */
	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			bundle.clear();
			bundle.putInt("progress", intent.getIntExtra("state", 0));
			message = mHandler.obtainMessage();
			message.setData(bundle);
			message.what = 1;
			mHandler.sendMessage(message);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		openItems = getResources().getStringArray(R.array.encryptedlistview_item_actions);
		to_search = "";
		foldername = "";
		tmpPath = Environment.getExternalStorageDirectory().toString() + "/.fof/tmp.tmp";

		try {
			foldername = getIntent().getStringExtra("foldername");
			folderid = getIntent().getIntExtra("folderid", 0);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			to_search = getIntent().getStringExtra("to_search");
			// A non-empty term switches to search mode, which changes refreshList's query and
			// hides the add-file menu item.
			if (to_search != null && !to_search.equals("")) {
				is_search = true;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			is_search = false;
		}

		setTitle(foldername);

		setContentView(R.layout.encryptedfilelistview);

		try {
			// Registration happens here, in onResume and before each decryption; unregistering a
			// receiver that is not registered throws, and the try blocks around every call keep
			// that from propagating.
			registerReceiver(progressReceiver, progressFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		myDB = new Class_DBManager(this);

		encryptedfilelist_add_file_layout = (RelativeLayout) findViewById(R.id.encryptedfilelist_add_file_layout);
		encryptedfilelist_add_file_img = (ImageView) findViewById(R.id.encryptedfilelist_add_file);
		encryptedfilelist_add_file_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EncryptedListView.this, Act_File_Explorer.class);
				intent.putExtra("folderid", folderid);
				startActivity(intent);
			}
		});

		progressDialog = new ProgressDialog(EncryptedListView.this);
		progressDialog.setTitle(getString(R.string.encryptedlistview_file_decode));
		progressDialog.setMessage(getString(R.string.encryptedlistview_decoding_waiting));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		builder = new AlertDialog.Builder(this);
		// Choice 0 opens and choice 1 restores in place; delFile is set first because
		// decryptAction and DecryptThread both read it.
		builder.setTitle(getResources().getString(R.string.encryptedlistview_item_action)).setSingleChoiceItems(openItems, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					delFile = false;
					openAction(adapter.getItem(currentItem).toString());
					break;

				case 1:
					delFile = true;
					decryptAction(adapter.getItem(currentItem).toString());
					break;
				default:
					break;
				}

				dialog.dismiss();
			}
		});

		lv1 = (ListView) findViewById(R.id.encryptedfilelist_itemlist);
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Kept so the chooser can look up the row's id, folder icon and type.
				currentItem = arg2;
				dialog = builder.create();
				dialog.show();
			}
		});

		// Created on the UI thread, so dialog and toast work from the worker goes through here: 1
		// is progress, 2 success, 3 failure.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					progressDialog.setProgress(msg.getData().getInt("progress"));
					break;

				case 2:
					progressDialog.cancel();
					try {
						unregisterReceiver(progressReceiver);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (!delFile) {
						// tmpPath was pointed at the temporary copy by DecryptThread.
						Class_File_Relative.openFile(EncryptedListView.this, new File(tmpPath), Class_File_Relative.getType(new File(tmpPath)));
					} else {
						Toast.makeText(EncryptedListView.this, R.string.encryptedlistview_decode_ok, Toast.LENGTH_LONG).show();
						// oriPath is the restored file here; types 2 and 4 trigger a media-mounted
						// broadcast for external storage.
						int file_type = Class_File_Relative.getType(new File(oriPath));
						if (file_type == 2 || file_type == 4) {
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
						}
						refreshList();
					}
					break;

				case 3:
					progressDialog.cancel();
					try {
						unregisterReceiver(progressReceiver);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (delFile) {
						Toast.makeText(EncryptedListView.this, R.string.encryptedlistview_decode_error, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(EncryptedListView.this, R.string.encryptedlistview_decode_error, Toast.LENGTH_LONG).show();
					}
					refreshList();
					break;
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(progressReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Zeroes the running Encrypter's m_goonrnot when the screen leaves the foreground;
			// before the first decryption decr is null, and that exception is caught.
			decr.m_goonrnot = 0;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			unregisterReceiver(progressReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!Class_Relative.checkSdState()) {
			finish();
		}
		// The temporary copy is removed each time the screen comes back, for example after the
		// viewer closes.
		new File(tmpPath).delete();
		refreshList();
		try {
			registerReceiver(progressReceiver, progressFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void decryptAction(String fileId) {
		// Columns read: 0 id, 1 original path, 2 encrypted path, 3 folder flag, 4 file hash, 5
		// method, 6 password md5.
		myCursor = myDB.SelectByCondition("_ID=" + fileId);
		if (myCursor.moveToFirst()) {
			fileID = myCursor.getInt(0);
			newPath = myCursor.getString(2);
			EncodeMethod = myCursor.getString(5);
			passMd5 = myCursor.getString(6);
			oriHashFile = myCursor.getString(4);
			oriPath = myCursor.getString(1);

			if (myCursor.getString(3).equals("0")) {
				isFolder = false;
			} else {
				isFolder = true;
			}
		}
		myCursor.close();
		myDB.close();

		// Method "3" first asks for the password (dialog 3); other methods go to a confirmation
		// when restoring (dialog 1) or straight to the progress dialog when opening.
		if (!EncodeMethod.equals("3")) {
			if (delFile) {
				createDialog(1);
			} else {
				createDialog(2);
				try {
					registerReceiver(progressReceiver, progressFilter);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mDecryptThread = new DecryptThread();
				mDecryptThread.start();
			}
		} else {
			createDialog(3);
		}
	}

	private void openAction(String id) {
		// Folders can only be restored, not opened.
		if (adapter.checkFolder(currentItem)) {
			Toast.makeText(EncryptedListView.this, R.string.encryptedlistview_cannot_access_folder, Toast.LENGTH_LONG).show();
		} else {
			// Type 1 entries open straight from the stored encrypted path, and the original path
			// only picks the file type; other types go through decryption.
			if (adapter.getType(currentItem) == 1) {
				myCursor = myDB.SelectByCondition("_ID=" + id);
				if (myCursor.moveToFirst()) {
					Class_File_Relative.openFile(EncryptedListView.this, new File(myCursor.getString(2)), Class_File_Relative.getType(new File(myCursor
							.getString(1))));
				}
				myCursor.close();
			} else {
				decryptAction(id);
			}
		}
	}

	private void refreshList() {

		if (!is_search) {
			// The adapter reads and closes the cursor in its constructor, which is why the
			// database can be closed right after.
			adapter = new EncryptedListAdapter(EncryptedListView.this, myDB.SelectByFileType(folderid + ""), "");
		} else {
			// SelectByCondition doubles the quotes in the search term, so they stay inside the SQL literal
			adapter = new EncryptedListAdapter(EncryptedListView.this, myDB.SelectByCondition("Ori_Path LIKE '%" + to_search + "%'"), to_search);
		}
		myDB.close();
		// An empty folder shows the add-file prompt instead of the list; an empty search result
		// still shows the empty list.
		if (adapter.getCount() == 0 && !is_search) {
			lv1.setVisibility(View.INVISIBLE);
			encryptedfilelist_add_file_layout.setVisibility(View.VISIBLE);
		} else {
			lv1.setVisibility(View.VISIBLE);
			encryptedfilelist_add_file_layout.setVisibility(View.INVISIBLE);
			lv1.setAdapter(adapter);
		}
	}

	private void createDialog(int id) {
		switch (id) {
		// Dialog ids: 1 confirms restoring, 2 shows progress, 3 asks for the password.
		case 1:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setCancelable(false).setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					createDialog(2);
					try {
						registerReceiver(progressReceiver, progressFilter);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mDecryptThread = new DecryptThread();
					mDecryptThread.start();
				}
			}).setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder1.setTitle(getString(R.string.encryptedlistview_decode_this_file));
			builder1.show();
			break;

		case 2:
			progressDialog.show();
			break;

		case 3:
			final EditText et = new EditText(this);
			AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
			String positiveString;

			if (delFile) {
				builder3.setMessage(getString(R.string.encryptedlistview_input_decode_pwd));
				positiveString = getResources().getString(R.string.global_decode);
			} else {
				builder3.setMessage(getString(R.string.encryptedlistview_item_open_input_password));
				positiveString = openItems[0];
			}

			// The dialog title is the file name after the last slash of the original path.
			builder3.setTitle(oriPath.substring(oriPath.lastIndexOf("/") + 1)).setView(et).setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					pass = et.getText().toString();
					if (pass.equals("")) {
						Toast.makeText(EncryptedListView.this, R.string.encryptedlistview_input_pwd, Toast.LENGTH_LONG).show();
					} else {
						// The decryption starts only when the md5 of the typed text equals the
						// stored hash; an empty or wrong entry only shows a toast.
						if (Class_Relative.md5(pass).equals(passMd5)) {
							createDialog(2);
							try {
								registerReceiver(progressReceiver, progressFilter);
							} catch (Exception e) {
								e.printStackTrace();
							}
							mDecryptThread = new DecryptThread();
							mDecryptThread.start();
						} else {
							Toast.makeText(EncryptedListView.this, R.string.encryptedlistview_pwd_error, Toast.LENGTH_LONG).show();
						}
					}
				}
			}).show();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (!is_search) {
			// Menu ids: 1 add file, 2 select all, 3 batch decrypt; the add item is left out in
			// search mode.
			menu.add(0, 1, 0, getString(R.string.encryptedlistview_add_file));
		}
		menu.add(0, 2, 0, "全选");
		menu.add(0, 3, 0, getString(R.string.encryptedlistview_decrypt_file));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			Intent intent = new Intent(this, Act_File_Explorer.class);
			intent.putExtra("folderid", folderid);
			startActivity(intent);
			break;

		case 2:
			adapter.selectAll();
			break;

		case 3:
			if (adapter.getResult().size() == 0) {
				Toast.makeText(EncryptedListView.this, getString(R.string.encryptedlistview_none_selected), Toast.LENGTH_LONG).show();
			} else {
				// Batch decryption passes the adapter's checked id list to DecryptListView.
				Intent intent_decrypt = new Intent(this, DecryptListView.class);
				intent_decrypt.putExtra("list", adapter.getResult());
				startActivity(intent_decrypt);
			}

			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public class DecryptThread extends Thread {
		@Override
		public void run() {
			// When only opening, decrypt into a temporary file that keeps the original extension
			if (!delFile) {
				// Example: "/sdcard/doc/a.txt" gives name "a.txt" and output "<external
				// storage>/.fof/tmp.txt"; a name with no dot gives ".../.fof/tmp". oriPath is
				// overwritten, so in open mode it no longer holds the original path.
				String name = oriPath.substring(oriPath.lastIndexOf("/") + 1);
				oriPath = Environment.getExternalStorageDirectory().toString() + "/.fof/tmp" + (name.contains(".") ? name.substring(name.lastIndexOf(".")) : "");
				tmpPath = oriPath;
			}

			boolean isFinish = false;
			decr = new Encrypter();
			decr.setbroadcastcontent(EncryptedListView.this);
			// Methods other than 3 pass their number; method 3 also passes the checked password.
			if (!EncodeMethod.equals("3")) {
				if (isFolder) {
					try {
						isFinish = decr.decryptsingledir(oriPath, newPath, Integer.parseInt(EncodeMethod));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else {
					try {
						isFinish = decr.decryptsinglefile(oriPath, newPath, Integer.parseInt(EncodeMethod));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (isFolder) {
					try {
						isFinish = decr.decryptsingledir(oriPath, newPath, 3, pass);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						isFinish = decr.decryptsinglefile(oriPath, newPath, 3, pass);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Success needs both a true result and a hash of the output equal to the stored hash;
			// only then, when restoring, are the encrypted file and its record deleted.
			if (isFinish) {
				hashFile = decr.getfilehash(oriPath);
				if (hashFile.equals(oriHashFile)) {
					if (delFile) {
						new File(newPath).delete();
						myDB.Del("_ID=" + fileID);
					}
					mHandler.sendEmptyMessage(2);
					Class_Relative.LogA(getString(R.string.encryptedlistview_decode_ok));
				} else {
					mHandler.sendEmptyMessage(3);
				}
			} else {
				Class_Relative.LogA(getString(R.string.encryptedlistview_decode_error));
				mHandler.sendEmptyMessage(3);
			}
			// exportDB runs after every attempt, successful or not.
			Class_FileHelper.exportDB(EncryptedListView.this);
		}
	}
}

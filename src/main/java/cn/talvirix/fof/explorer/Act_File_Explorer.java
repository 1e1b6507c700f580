/*
 * Lets the user browse external storage, pick files or folders, and hand them to the encryption
 * list screen, or, in scan mode, save picked folders as scan paths. The top list (lv1) is a
 * breadcrumb stack in list_1; each entry maps "name" to a label, "mess" to a folder path and "pos"
 * to the scroll position to restore. The bottom list (lv2) is rebuilt by set_lv2 for whichever
 * folder is current. Every rebuilt adapter gets the same select_item list, so picks survive
 * navigation until the menu confirms them.
 */
package cn.talvirix.fof.explorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.talvirix.fof.R;
import cn.talvirix.fof.data.Class_CustomFolderDB;
import cn.talvirix.fof.data.Class_Relative;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description Intent Key List:
 * "list" - ArrayList<String> - file list
 * "type" - ArrayList<Integer> - file type (id in database)
 * "encrypt_type" - int - encrypt_type
 * "folderid" - int - file folder id
 * "scan" - boolean - whether it's a scan path explorer
 * */
public class Act_File_Explorer extends Activity {
	private static final int ITEM0 = Menu.FIRST;

	private ListView lv1;
	private ListView lv2;

	/**
	 * Placeholder only; onCreate replaces it with the real external storage directory before
	 * anything reads it.
	 */
	private String filepath = "/sdcard/";
	private List<Map<String, Object>> list_1 = new ArrayList<Map<String, Object>>(3);
	private File current_file;

	/**
	 * First visible row of lv2, recorded when scrolling stops or set_lv2 shows a folder, and saved
	 * into the breadcrumb before entering a subfolder.
	 */
	private int current_item = 0;

	private ArrayList<Class_File_Info> listItem;

	/**
	 * Values 1 to 3, one above the index picked in the encrypt type dialog.
	 */
	private int encrypt_type = 1;

	private ArrayList<String> select_item = new ArrayList<String>(0);

	/**
	 * Custom folder row id from the "folderid" extra, used to look up allowed extensions and sent
	 * as every selected file's type.
	 */
	private int file_type = 0;

	private boolean scanPath = false;

	// Database
	private Class_CustomFolderDB myDB;

	/**
	 * Lowercased extensions read from the custom folder row; stays empty when no row matches.
	 */
	private ArrayList<String> fileType = new ArrayList<String>();

	private String SETTING = Class_Relative.XmlTag.SETTING.getDesc();
	private String NOTIFICATION = Class_Relative.XmlTag.FE_NOTIFICATION.getDesc();

	private CheckBox cb;
	private Dialog dialog;

	private String rootPath = "";

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.act_file_explorer_add_file_to_encode);

		setContentView(R.layout.layout_file_explorer);

		// Without mounted storage there is nothing to browse, so the activity shows a toast and
		// closes.
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			filepath = Environment.getExternalStorageDirectory().toString();
			// The back key compares the current folder with this path to decide whether to close
			// the activity.
			rootPath = filepath;

			current_file = new File(filepath);

			try {
				file_type = getIntent().getIntExtra("folderid", 0);
				scanPath = getIntent().getBooleanExtra("scan", false);
			} catch(Exception e) {
				e.printStackTrace();
			}

			if(scanPath) {
				setTitle(R.string.scan_path_explorer_folder_title);
			}

			lv1 = (ListView) findViewById(R.fe.lv1);
			lv2 = (ListView) findViewById(R.fe.lv2);

			initFileType();

			showView();
		} else {
			Toast.makeText(Act_File_Explorer.this, R.string.act_file_explorer_mount_sdcard, Toast.LENGTH_LONG).show();
			finish();
		}

	}

	@Override
	public void onResume(){
		super.onResume();
		if(!Class_Relative.checkSdState()){
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// current_file is updated by getFiles, so it always names the folder shown in lv2.
			if(!current_file.getAbsolutePath().equals(rootPath)){
				if(list_1.size() > 1){
					list_1.remove(list_1.size() - 1);
					breadcrumbAdapter.notifyDataSetChanged();
					// Reloads the folder now on top of the breadcrumb and scrolls back to the row
					// saved when it was left.
					set_lv2(list_1.get(list_1.size() - 1).get("mess").toString(), Integer.parseInt(list_1.get(list_1.size() - 1).get("pos").toString()));
				} else {
					finish();
				}
			} else {
				finish();
			}
		}

		return false;
	}

	// Menu
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, ITEM0, Menu.NONE, this.getResources().getString(R.string.file_select_menu_1));
		menu.add(Menu.NONE, ITEM0 + 1, Menu.NONE, this.getResources().getString(R.string.file_select_menu_2));

		if(scanPath) {
			menu.add(Menu.NONE, ITEM0 + 2, Menu.NONE, this.getResources().getString(R.string.scan_path_explorer_folder_menu_3));
		} else {
			menu.add(Menu.NONE, ITEM0 + 2, Menu.NONE, this.getResources().getString(R.string.file_select_menu_3));
		}

		menu.findItem(ITEM0);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case ITEM0:
				// Clears every selection, then redraws the current folder so its rows drop their
				// marks.
				clearSelection();
				break;
			case ITEM0 + 1:
				// addAll runs on the adapter of the folder on screen before the redraw builds a
				// new adapter over the same select_item list.
				selectAll();
				break;
			case ITEM0 + 2:
				confirmSelection();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void clearSelection() {
		select_item.clear();
		set_lv2(current_file.getPath(), 0);
	}

	private void selectAll() {
		adapter.addAll();
		set_lv2(current_file.getPath(), 0);
	}

	private void confirmSelection() {
		// Confirming with nothing picked only shows a toast.
		if(select_item.size() == 0) {
			Toast.makeText(Act_File_Explorer.this, this.getResources().getString(R.string.file_select_none_select), Toast.LENGTH_LONG).show();
		} else {
			if(scanPath) {
				Class_Relative.addScanPath(this, select_item);
				finish();
			} else {
				// encrypt type choose
				final String[] items = new String[]{this.getResources().getString(R.string.encrypt_type_1),
						this.getResources().getString(R.string.encrypt_type_2),
						this.getResources().getString(R.string.encrypt_type_3)};
				encrypt_type = 1; // matches the preselected first item, whatever an earlier closed dialog picked
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(this.getResources().getString(R.string.encrypt_type_select))
						.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The dialog preselects index 0, which matches the field's
								// starting value of 1.
								encrypt_type = which + 1;
							}
						})
						.setPositiveButton(this.getResources().getString(R.string.encrypt_type_pos), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// file list
								final Intent intent = new Intent(Act_File_Explorer.this, Act_Encrypt_File_List.class);
								// select items
								intent.putStringArrayListExtra("list", select_item);

								// file type need to be a list
								ArrayList<Integer> buffer = new ArrayList<Integer>(0);
								// The receiving screen expects one type per path, so the same
								// file_type is repeated; three picked paths give [t, t, t].
								int count = select_item.size();
								for(int x=0; x < count; x++) {
									buffer.add(file_type);
								}
								// file type
								intent.putIntegerArrayListExtra("type", buffer);

								// encrypt type
								intent.putExtra("encrypt_type", encrypt_type);

								// Only type 3 asks for a password, which travels as the "pass"
								// extra.
								if (encrypt_type == 3) {
									// password needed
									final EditText et = new EditText(Act_File_Explorer.this);
									new AlertDialog.Builder(Act_File_Explorer.this)
											.setTitle(R.string.filesearchview_needpwd_input)
											.setView(et)
											.setPositiveButton(Act_File_Explorer.this.getString(R.string.global_ok), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													String pass = et.getText().toString();
													// An empty password leaves the prompt up for another
													// try.
													if(pass.equals("")) {
														Toast.makeText(Act_File_Explorer.this, R.string.encryptedlistview_input_pwd, Toast.LENGTH_LONG).show();
														try {
															// With mShowing set to false, Dialog's dismiss
															// treats the dialog as already hidden and returns,
															// and the automatic dismiss after the button click
															// does the same.
															Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
															field.setAccessible(true);
															field.set(dialog, false);
															dialog.dismiss();
														} catch (Exception e) {}
													} else {
														try {
															// Sets mShowing back to true so this dismiss really
															// closes the prompt.
															Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
															field.setAccessible(true);
															field.set(dialog, true);
															dialog.dismiss();
														} catch (Exception e) {}

														intent.putExtra("pass", pass);

														startActivity(intent);
														finish();
													}
												}
											})
											.setNegativeButton(Act_File_Explorer.this.getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													try {
														Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
														field.setAccessible(true);
														field.set(dialog, true);
														dialog.dismiss();
													} catch (Exception e) {}
												}
											})
											.show();
								} else {
									// run
									startActivity(intent);
									finish();
								}
							}
						})
						.setNegativeButton(this.getResources().getString(R.string.encrypt_type_neg), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
							}
						});
				AlertDialog ad = builder.create();
				ad.show();
			}
		}
	}

	private void initFileType() {
		myDB = new Class_CustomFolderDB(this);
		// Column 2 of the matching row holds comma separated extensions, e.g. "MP3,Wav" becomes
		// ["mp3", "wav"].
		Cursor myCursor = myDB.SelectByCondition("_ID=" + file_type);
		if(myCursor.moveToFirst()) {
			String[] tmp = myCursor.getString(2).split(",");
			for(String buf : tmp) {
				fileType.add(buf.toLowerCase());
			}
		}
		myCursor.close();
		myDB.close();
	}

	private void showView() {
		if(!scanPath) {
			// The help dialog appears until its checkbox is ticked; a missing setting counts as 1,
			// so it shows on first use.
			SharedPreferences settings = getSharedPreferences(SETTING, Context.MODE_PRIVATE);
			if(settings.getInt(NOTIFICATION, 1) == 1) {
				dialogCreate();
			}
		}

		// set_lv1 must run before set_lv2 changes current_file, because it reads current_file as
		// the root path.
		set_lv1();
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> arg0, View arg1,
									int arg2, long arg3) {
				int count = list_1.size();

				// Drops every breadcrumb after the clicked one; with four entries and index 1
				// clicked, index 2 is removed twice as the list shrinks.
				if ((arg2 + 1) < count){
					for (int x = (arg2 + 1); x < count; x++) {
						list_1.remove(arg2 + 1);
					}
				}

				breadcrumbAdapter.notifyDataSetChanged();

				set_lv2(list_1.get(arg2).get("mess").toString(), Integer.parseInt(list_1.get(arg2).get("pos").toString()));
			}
		});

		set_lv2(filepath, 0);

		lv2.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> arg0, View arg1,
									int arg2, long arg3) {

				Class_File_Info info = listItem.get(arg2);

				File buf = new File(info.path);
				int type = Class_File_Relative.getType(buf);

				// type 0 is a folder
				if (type == 0){

					// A folder that is already picked cannot be entered.
					if(!select_item.contains(info.path)) {
						int pos = current_item; // set_lv2 sets current_item to the subfolder's row
						set_lv2(info.path, 0);

						Map<String, Object> map_0 = list_1.get(list_1.size() - 1);
						// Stores where the parent folder was scrolled so returning to it restores
						// that row.
						map_0.put("pos", pos);
						list_1.remove(list_1.size() - 1);
						list_1.add(map_0);

						Map<String, Object> map_1 = new HashMap<String, Object>();
						// The breadcrumb label is the text after the last slash, e.g.
						// "/storage/music" gives "music".
						map_1.put("name", info.path.substring(info.path.lastIndexOf("/") + 1));
						map_1.put("mess", info.path);
						map_1.put("pos", 0);
						list_1.add(map_1);
					} else {
						Toast.makeText(Act_File_Explorer.this,
								Act_File_Explorer.this.getResources().getString(R.string.file_select_folder_selected),
								Toast.LENGTH_LONG).show();
					}

				}
			}
		});

		lv2.setOnScrollListener(new AbsListView.OnScrollListener(){
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a settled list updates current_item, so positions seen mid fling are
				// ignored.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					current_item = lv2.getFirstVisiblePosition();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

			}

		});
	}

	private SimpleAdapter breadcrumbAdapter;

	private void set_lv1(){
		Map<String, Object> map = new HashMap<String, Object>();
		// The root breadcrumb is always labelled "sdcard", whatever the real storage path is.
		map.put("name", "sdcard");
		map.put("mess", current_file.getAbsolutePath());
		map.put("pos", 0);

		list_1.add(map);
		// Only "name" is bound to a view; "mess" and "pos" are read back from list_1 directly.
		breadcrumbAdapter = new SimpleAdapter(
				this, list_1, R.layout.item_folder_info,
				new String[] { "name", "mess", "pos" },
				new int[] { R.fl.fl_name });

		lv1.setAdapter(breadcrumbAdapter);
	}

	private Adapter_File_Info adapter;

	private void set_lv2(String path, int current_pos){
		listItem = getFiles(path);
		// A fresh adapter per folder keeps sharing select_item with this activity, so picks made
		// in other folders stay marked.
		adapter = new Adapter_File_Info(this, fileType, listItem, lv2, select_item);
		lv2.setAdapter(adapter);
		lv2.setSelection(current_pos);
		current_item = current_pos;
	}

	private ArrayList<Class_File_Info> getFiles(String path) {
		ArrayList<Class_File_Info> array = new ArrayList<Class_File_Info>();

		if(path != null) {
			File file = new File(path);
			// Side effect that every caller relies on: the folder listed becomes current_file.
			current_file = file;

			// listFiles returns null for a folder that cannot be read, which then contributes no
			// rows.
			File[] folders = file.listFiles(new Class_Folder_Filter());

			// show folder
			if (folders != null) {
				if (folders.length > 0) {
					Arrays.sort(folders, new Class_StrComp());
				}

				for (int x = 0; x < folders.length; x++) {
					String name = folders[x].getName();
					// Folders get type "0", the value the click handler checks before entering
					// one.
					Class_File_Info info = new Class_File_Info(folders[x].getAbsolutePath(), name, "0", false);
					array.add(info);
				}
			}

			// Scan mode lists folders only, since only folders can be picked as scan paths.
			if(!scanPath) {
				// show file
				File[] files = file.listFiles(new Class_File_Filter());

				if (files != null) {
					if (files.length > 0) {
						Arrays.sort(files, new Class_StrComp());
					}

					for (int x = 0; x < files.length; x++) {
						String name = files[x].getName();
						Class_File_Info info = new Class_File_Info(files[x].getAbsolutePath(), name, Class_File_Relative.getType(files[x]) + "", false);
						array.add(info);
					}
				}
			}
		}

		return array;
	}

	private void dialogCreate() {
		dialog = new Dialog(this, R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_layout_file_explorer);
		dialog.show();
		cb = (CheckBox) dialog.findViewById(R.id.dlfe_cb);
		Button btn = (Button) dialog.findViewById(R.id.dlfe_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ticking the box stores 0, which keeps showView from opening this dialog again.
				if(cb.isChecked()) {
					SharedPreferences settings = getSharedPreferences(SETTING, Context.MODE_PRIVATE);
					settings.edit().putInt(NOTIFICATION, 0).commit();
				}

				dialog.dismiss();
			}
		});
	}
}

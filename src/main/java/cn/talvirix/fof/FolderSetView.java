/*
 * Edits one custom folder, which is a name plus a list of file extensions, and either creates a
 * new folder or changes an existing one depending on the intent extras. `receivestatus` picks the
 * mode from `ori_name`, and `initData` loads the edited folder's extensions into `cur_type`. It
 * also loads every folder name and extension into `total_name` and `total_type` for duplicate
 * checks. The add button and the list's delete dialog change `cur_type`, and `refreshListItems`
 * redraws the list from it. Submit joins `cur_type` with commas and saves it through `Add` or
 * `Modify`. Delete is refused while any file record still refers to `folderid`.
 */
package cn.talvirix.fof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.talvirix.fof.data.Class_CustomFolderDB;
import cn.talvirix.fof.data.Class_DBManager;
import cn.talvirix.fof.data.Class_FileHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class FolderSetView extends Activity implements AdapterView.OnItemClickListener {

	private Button btn_new;

	private EditText et_name;

	private Button btn_add;

	private EditText et_newtype;

	private Button btn_submit;

	/**
	 * 0 means create and 1 means edit; `receivestatus` sets it, and `ocl_submit` and `initData`
	 * branch on it.
	 */
	private int add_or_edit;

	/**
	 * Stays -1 when the intent carries no "folderid" extra; the delete check queries file records
	 * by this id.
	 */
	private int folderid = -1;

	/**
	 * Name of the folder being edited; it is the key in the WHERE clauses used to load, modify and
	 * delete that folder.
	 */
	private String ori_name;

	private String type_to_add;

	private String name_to_add;

	/**
	 * Loop bound shared by several methods, each of which sets it just before its own loop.
	 */
	private int looptime;

	private Class_DBManager myDB2;

	/**
	 * Dialog labels for a list row; index 0 (delete) and 1 (cancel) must match the cases in
	 * `onItemClick`.
	 */
	private String[] todo = null;

	private SimpleAdapter adapter;

	private ArrayList<String> total_name = new ArrayList<String>();

	/**
	 * Extensions of the folder being edited; list rows are built from it in order, so a row's
	 * position is also its index here.
	 */
	private ArrayList<String> cur_type = new ArrayList<String>();

	/**
	 * Extensions from every folder plus those added on this screen; an extension already here
	 * cannot be added again, even if another folder owns it.
	 */
	private ArrayList<String> total_type = new ArrayList<String>();

	private Class_CustomFolderDB cfDB;

	private Class_CustomFolderDB myDB;

	private Cursor myCursor;

	private Button btn_del;

	ListView itemlist = null;

	List<Map<String, Object>> list;

	private View.OnClickListener ocl_add = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String toadd = et_newtype.getText().toString();
			// Normalizes the input to start with a dot, so "mp3" becomes ".mp3"; empty input
			// becomes "." and is rejected just below.
			if (!toadd.startsWith(".")) {
				toadd = "." + toadd;
			}
			if (toadd.equals(".")) {
				Toast.makeText(FolderSetView.this,
						R.string.foldersetview_input_add_type,
						Toast.LENGTH_SHORT).show();
			} else {
				if (!total_type.contains(toadd)) {
					cur_type.add(toadd);
					total_type.add(toadd);
					et_newtype.setText("");
					refreshListItems();
					Toast.makeText(
							FolderSetView.this,
							toadd + FolderSetView.this.getString(R.string.foldersetview_add_ok),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(FolderSetView.this,
							R.string.foldersetview_type_existed,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	private View.OnClickListener ocl_submit = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (add_or_edit) {
			case 0:
				boolean addflag = true;
				name_to_add = et_name.getText().toString();
				if (name_to_add.equals("")) {
					Toast.makeText(FolderSetView.this,
							R.string.foldersetview_must_input_a_name,
							Toast.LENGTH_SHORT).show();
					break;
				} else {
					looptime = total_name.size();
				}
				// In create mode, a name equal to any existing folder name blocks the insert.
				for (int i = 0; i < looptime; i++) {
					if (name_to_add.equals(total_name.get(i))) {
						addflag = false;
						break;
					}
				}
				if (addflag) {
					String type_to_add = "";
					looptime = cur_type.size();
					for (int i = 0; i < looptime; i++) {
						type_to_add += cur_type.get(i) + ",";
					}
					try {
						// Strips the trailing comma, so ".mp3,.wav," becomes ".mp3,.wav"; with no
						// extensions, substring(0, -1) throws, and the catch leaves `type_to_add`
						// as "".
						type_to_add = type_to_add.substring(0, type_to_add.length() - 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					String[] add_info = { name_to_add, type_to_add };
					myDB.Add(add_info);
					Toast.makeText(FolderSetView.this,
							R.string.foldersetview_create_ok,
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(FolderSetView.this,
							R.string.foldersetview_name_existed,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				name_to_add = et_name.getText().toString();
				if (name_to_add.equals("")) {
					Toast.makeText(FolderSetView.this,
							R.string.foldersetview_must_input_a_name,
							Toast.LENGTH_SHORT).show();
					break;
				}
				boolean updateflag = true;
				looptime = total_name.size();
				for (int i = 0; i < looptime; i++) {
					if (name_to_add.equals(total_name.get(i))) {
						updateflag = false;
						break;
					}
				}
				// When editing, the folder's own name is in `total_name`, so keeping the original
				// name is allowed again here.
				if (name_to_add.equals(ori_name)) {
					updateflag = true;
				}
				if (updateflag) {
					type_to_add = "";
					looptime = cur_type.size();
					// The size check avoids the substring(0, -1) call when there are no
					// extensions; in that case the stored type stays "".
					if (cur_type.size() > 0) {
						for (int i = 0; i < looptime; i++) {
							type_to_add += cur_type.get(i) + ",";
						}
						type_to_add = type_to_add.substring(0, type_to_add.length() - 1);
					}
					String[][] update_info = { { "name", name_to_add },
							{ "type", type_to_add } };
					// Updates both the name and the type columns of the row matching the original
					// name.
					myDB.Modify("name='" + ori_name + "'", update_info);
					Toast.makeText(FolderSetView.this,
							R.string.foldersetview_modify_ok,
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(FolderSetView.this,
							R.string.foldersetview_name_existed,
							Toast.LENGTH_SHORT).show();
				}
			default:
				break;
			}
		}
	};

	private View.OnClickListener ocl_del = new View.OnClickListener() {

		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			myDB2 = new Class_DBManager(FolderSetView.this);
			// File records are looked up by the folder id as a string; any match means the folder
			// still holds files and cannot be deleted.
			myCursor = myDB2.SelectByFileType(folderid + "");
			Log.i("folderid", myCursor.getCount() + ""); 
			if (myCursor.getCount() > 0) {
				Toast.makeText(FolderSetView.this,
						R.string.foldersetview_has_file_cannot_delete,
						Toast.LENGTH_SHORT).show();
			} else {
				new AlertDialog.Builder(FolderSetView.this)
						.setIcon(R.drawable.warning).setTitle(R.string.filesearch_prompt)
						.setMessage(R.string.foldersetview_sure_to_delete)
						.setNegativeButton(R.string.filesearch_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								})
						.setPositiveButton(R.string.filesearch_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// The confirm callback opens its own database handle
										// because `myDB2` is closed as soon as the dialog is
										// shown.
										cfDB = new Class_CustomFolderDB(FolderSetView.this);
										cfDB.Del("name='" + ori_name + "'");
										cfDB.close();
										Toast.makeText(FolderSetView.this,
												R.string.foldersetview_delete_ok,
												Toast.LENGTH_SHORT).show();
										finish();
									}
								}).show();
			}
			// Runs right after the dialog is shown, not after the user answers.
			myDB2.close();
			myCursor.close();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.foldersetview);
		myDB = new Class_CustomFolderDB(FolderSetView.this);
		myCursor = myDB.SelectALL();
		myCursor.close();
		myDB.close();
		todo = new String[] { getString(R.string.global_delete), getString(R.string.global_cancel) };
		// Views must be bound before `receivestatus` and `initData` use them, and `receivestatus`
		// must set `add_or_edit` before `initData` reads it.
		findView();
		receivestatus();
		initData();
		refreshListItems();
	}

	private void receivestatus() {
		try {
			Intent myintent = getIntent();
			ori_name = myintent.getStringExtra("ori_name");
			folderid = myintent.getIntExtra("folderid", -1);
			Log.i("folderid", folderid + "");
			// If the extra is absent, `ori_name` is null and this call throws; the catch logs the
			// exception and `add_or_edit` keeps its default 0.
			if (ori_name.equals("")) {
				add_or_edit = 0;
				// In create mode `cf_submit_2` is shown and `cf_submit_1` is hidden; edit mode
				// does the reverse.
				findViewById(R.id.cf_submit_1).setVisibility(View.INVISIBLE);
				findViewById(R.id.cf_submit_2).setVisibility(View.VISIBLE);
			} else {
				add_or_edit = 1;
				findViewById(R.id.cf_submit_1).setVisibility(View.VISIBLE);
				findViewById(R.id.cf_submit_2).setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void findView() {
		itemlist = (ListView) findViewById(R.id.cf_list_lv);
		et_name = (EditText) findViewById(R.id.cf_name_et);
		et_newtype = (EditText) findViewById(R.id.cf_newtype_et);
		btn_add = (Button) findViewById(R.id.cf_newtype_bt);
		btn_add.setOnClickListener(ocl_add);
		btn_submit = (Button) findViewById(R.id.cf_submit_bt_submit);
		btn_submit.setOnClickListener(ocl_submit);
		btn_del = (Button) findViewById(R.id.cf_submit_bt_del);
		btn_del.setOnClickListener(ocl_del);
		btn_new = (Button) findViewById(R.id.cf_submit_bt_new);
		// Both submit buttons share `ocl_submit`, so `add_or_edit` decides the behaviour rather
		// than which button was pressed.
		btn_new.setOnClickListener(ocl_submit);
	}

	// 当activity销毁时将数据库备份导出到SD卡上
	@Override
	public void onDestroy() {
		// Exports the database backup before closing `myDB`.
		Class_FileHelper.exportDB(this);
		myDB.close();
		super.onDestroy();
	}

	// ListView更新数据的方法
	@SuppressWarnings("deprecation")
	private void refreshListItems() {
		// Builds a new adapter from `cur_type` on every call, and the selection returns to the
		// top.
		list = buildListForSimpleAdapter();
		adapter = new SimpleAdapter(this, list, R.layout.folderset_list,
				new String[] { "name" }, new int[] { R.id.cf_list_name });

		itemlist.setAdapter(adapter);
		itemlist.setOnItemClickListener(this);
		itemlist.setSelection(0);
	}

	private List<Map<String, Object>> buildListForSimpleAdapter() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(3);
		Map<String, Object> map;
		looptime = cur_type.size();
		for (int i = 0; i < looptime; i++) {
			map = new HashMap<String, Object>();
			map.put("name", cur_type.get(i));
			list.add(map);
		}
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, final int position,
			long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(FolderSetView.this);
		builder.setTitle(R.string.foldersetview_choose_todo).setItems(todo,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int pos) {
						switch (pos) {
						case 0:
							// Reads the extension before removing the row, then removes it from
							// `cur_type` by position and from `total_type` by value (first match).
							String todel = list.get(position).get("name")
									.toString();
							list.remove(position);
							cur_type.remove(position);
							total_type.remove(todel);
							// This is enough because the adapter holds the same `list` object that
							// was just changed.
							adapter.notifyDataSetChanged();

							dialog.dismiss();
							break;
						case 1:
							dialog.dismiss();
							break;
						default:
							break;
						}
					}
				});
		AlertDialog ad = builder.create();
		ad.show();
	}

	// 从数据库读取初始数据
	private void initData() {
		myDB = new Class_CustomFolderDB(FolderSetView.this);
		myDB.SelectALL().close();
		String alltype;
		String[] tmp;
		int i;
		if (add_or_edit == 1) {
			try {
				myCursor = myDB.SelectByCondition("name='" + ori_name + "'");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (myCursor.moveToFirst()) {
				// Column 1 holds the folder name and column 2 holds the comma-joined extensions.
				et_name.setText(myCursor.getString(1));
				alltype = myCursor.getString(2);
				// Skipped when empty, because "".split(",") would yield a single empty string.
				if (!alltype.equals("")) {
					tmp = alltype.split(",");
					looptime = tmp.length;
					for (i = 0; i < looptime; i++) {
						cur_type.add(tmp[i]);
					}
				}
			}
			myCursor.close();
		}
		myCursor = myDB.SelectALL();
		if (myCursor.moveToFirst()) {
			do {
				alltype = myCursor.getString(2);
				total_name.add(myCursor.getString(1));
				tmp = alltype.split(",");
				for (i = 0; i < tmp.length; i++) {
					// Empty pieces are dropped, so a folder with no extensions adds nothing to
					// `total_type`.
					if (!tmp[i].equals("")) {
						total_type.add(tmp[i]);
					}
				}
			} while (myCursor.moveToNext());
		}
		myCursor.close();
	}
}

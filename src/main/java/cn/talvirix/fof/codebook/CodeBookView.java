/*
 * Lists the stored account entries and sends the user to EditCodeView to add or edit them.
 * refreshList reloads every row of the code table through loadEntries and binds the rows to a
 * SimpleAdapter. It runs on create, on resume and after a context-menu action, so the list shows
 * the table as it stands after the editor closes. The entries field is shared state: the click and
 * context-menu handlers index it by list position, so it must match the adapter that is currently
 * set. Row names go to the editor as the title extra, and go back into delete queries through
 * Class_Relative.encryptDES.
 */
package cn.talvirix.fof.codebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.talvirix.fof.R;
import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.common.DatabaseHelper;
import cn.talvirix.fof.data.Class_Relative;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodeBookView extends Activity implements AdapterView.OnItemClickListener {

	private ListView listView = null;
	DatabaseHelper db;
	private List<Map<String, String>> entries;
	Intent intent = null;
	private String selectedName;

	final void refreshList() {
		// Replaced before the adapter is built, so positions reported by clicks line up with this
		// list.
		entries = loadEntries(); // 查询数据库
		SimpleAdapter adapter = new SimpleAdapter(this, entries,
				R.layout.code_list, new String[] { "name", "account",
						"password" }, new int[] { R.id.code_name,
						R.id.code_account, R.id.code_pwd });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setSelection(0); // 默认选中项为第一项
		listView.setOnCreateContextMenuListener(new ContextMenuListener(this)); // 为列表项加上长按事件
	}

	/**
	 * Builds one map per cursor row from columns 1 to 3 (name, account, password), each passed
	 * through Class_Relative.decryptDES. Account and password get a bracketed label prefix, so a decoded
	 * account x is shown as [label]:x. If decoding a row throws, only that row is skipped and the
	 * loop continues.
	 */
	private List<Map<String, String>> loadEntries() {
		List<Map<String, String>> entries = new ArrayList<Map<String, String>>(3);

		SQLiteDatabase db2 = this.db.getReadableDatabase();
		Cursor cursor = db2.query("code", null, null,
				null, null, null, null);
		// With no rows, the add layout is shown in place of the list.
		if (cursor.getCount() > 0) {
			findViewById(R.id.code_add_layout).setVisibility(View.INVISIBLE); // 新增项不显示
			findViewById(R.id.code_itemlist).setVisibility(View.VISIBLE); // 列表项显示
		} else {
			findViewById(R.id.code_add_layout).setVisibility(View.VISIBLE); // 新增项显示
			findViewById(R.id.code_itemlist).setVisibility(View.INVISIBLE); // 列表项不显示
		}

		if (cursor.moveToFirst()) {
			do {
				Map<String, String> row = new HashMap<String, String>();
				try {
					row.put("name", Class_Relative.decryptDES(cursor.getString(1)));

					row.put("account",
							"["
									+ getString(R.string.codebookview_account)
									+ "]:"

									+ Class_Relative.decryptDES(cursor.getString(2)));

					row.put("password",
							"["
									+ getString(R.string.codebookview_password)
									+ "]:"

									+ Class_Relative.decryptDES(cursor.getString(3)));

					entries.add(row);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		// The helper is closed after every load, so each refresh starts with a fresh
		// getReadableDatabase call.
		db.close();
		return entries;
	}

	// 菜单项选择
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids 1 and 2 are the items added in onCreateOptionsMenu: 1 opens an empty editor, and 2
		// asks for confirmation before ClearAllListener runs.
		switch (item.getItemId()) {
		case 1:
			Intent intent = new Intent(this, EditCodeView.class);
			startActivity(intent);
			break;
		case 2:
			new AlertDialog.Builder(CodeBookView.this)
					.setTitle(R.string.editnoteview_alert)
					.setMessage(R.string.notelistview_clear_all_confirm)
					.setPositiveButton(R.string.global_ok,
							new ClearAllListener(this))
					.setNegativeButton(R.string.global_cancel,
							new CancelClearListener(this)).create().show();
			// The dialog does not block, so this close runs before the user answers.
			db.close();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// 列表项点击事件
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Map<String, String> entry = this.entries.get(position);
		// The stored name is the decoded text, so the editor receives plain text under the title
		// extra and loads that entry.
		selectedName = entry.get("name").toString();
		intent = new Intent(this, EditCodeView.class);
		intent.putExtra("title", selectedName);
		startActivity(intent);
	}

	// 上下文菜单(长按事件)
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		Map<String, String> entry = this.entries.get(menuInfo.position);
		selectedName = entry.get("name").toString();
		switch (item.getItemId()) {
		// Id 1 deletes the row whose code_title equals the re-encoded name; a failure is only
		// logged.
		case 1: // 删除
			try {
				db.delete(" code_title = '"
						+ Class_Relative.encryptDES(selectedName) + "'");
				Class_FileHelper.exportDB(this);
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		}
		// Runs for every context item and rebuilds entries, so positions stay aligned after a
		// delete.
		refreshList();
		return super.onContextItemSelected(item);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.codelistview);
		setTitle(getString(R.string.codebookview_title));
		listView = (ListView) findViewById(R.id.code_itemlist);
		View add_button = findViewById(R.id.code_add_button);
		add_button.setOnClickListener(new AddButtonListener(this));
		// The helper must exist before refreshList, which queries through it.
		db = new DatabaseHelper(this);
		refreshList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 1, 0, getString(R.string.codebookview_add_account));
		menu.add(0, 2, 0, getString(R.string.codebookview_delete_all));
		return true;
	}

	@Override
	public void onResume() {
		// Reloading here picks up changes made in EditCodeView.
		refreshList();
		super.onResume();
	}

}

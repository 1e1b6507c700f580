/*
 * Shows the custom folders as a grid and offers a search box. `Refresh` reloads folder names from
 * the database on create and on every resume, and it wires the tap and long-press handlers.
 * Tapping a folder opens `EncryptedListView` with its name and id. Tapping a position past the
 * names opens `FolderSetView` in create mode, and a long press opens it in edit mode. The search
 * field's edges act as clear and search buttons. One `Intent` field is reused for all launches, so
 * stale extras are removed before some of them.
 */
package cn.talvirix.fof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import cn.talvirix.fof.data.Class_CustomFolderDB;
import cn.talvirix.fof.data.Class_Relative;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class FolderView extends Activity implements AdapterView.OnItemClickListener {

	private GridView gridView;

	private ArrayList<String> foldername = new ArrayList<String>();

	private MainViewAdapter adapter;

	private Class_CustomFolderDB cfDB;

	List<Map<String, Object>> list;

	/**
	 * Reused for every launch, so extras from one launch remain on it for the next unless they are
	 * removed.
	 */
	private Intent intent = new Intent();

	ListView itemlist = null;

	private EditText mSearchView;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.folderview_title);
		setContentView(R.layout.folderview);
		Refresh();
		mSearchView = (EditText) findViewById(R.id.folder_search_encrypt_file);
		mSearchView.setOnTouchListener(txtSearch_OnTouch);
		mSearchView.addTextChangedListener(tbxSearch_TextChanged);
	}

	public void Refresh() {
		cfDB = new Class_CustomFolderDB(FolderView.this);
		Cursor cursor = cfDB.SelectALL();
		// Cleared first so each refresh rebuilds the names from scratch instead of appending
		// duplicates.
		foldername.clear();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				foldername.add(cursor.getString(1).toString());
			} while (cursor.moveToNext());
		}
		gridView = (GridView) this.findViewById(R.id.folder_grid);
		adapter = new MainViewAdapter(this, foldername);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@SuppressLint("NewApi")
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				int position = arg2;
				// Ignores long presses on positions past the folder names.
				if (position < foldername.size()) {
					String str = foldername.get(arg2).toString();
					cfDB = new Class_CustomFolderDB(FolderView.this);
					Cursor cursor = cfDB.SelectByCondition("name='" + str
							+ "'");
					// Stays -1 if no row matches, the same default `FolderSetView` uses when the
					// extra is absent.
					int folderid = -1;
					if (cursor.moveToFirst()) {
						folderid = cursor.getInt(0);
					}
					intent.setClass(FolderView.this, FolderSetView.class);
					intent.putExtra("ori_name", str);
					intent.putExtra("folderid", folderid);
					startActivity(intent);
					cfDB.close();
					cursor.close();
				}
				// Returns false, so the long press is reported as not consumed.
				return false;
			}
		});
		cfDB.close();
		cursor.close();
	}

	/**
	 * Builds one map per folder name with the folder icon, then appends one final entry with the
	 * add icon and an empty title.
	 */
	public List<Map<String, Object>> fillMap(ArrayList<String> foldername) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < foldername.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("imageView", R.drawable.folder);
			map.put("imageTitle", foldername.get(i).toString());
			list.add(map);
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("imageView", R.drawable.folder_add);
		map.put("imageTitle", "");
		list.add(map);
		return list;
	}

	@Override
	protected void onResume() {
		// Finishes when the storage check fails, but `Refresh` still runs in this call.
		if (!Class_Relative.checkSdState()) {
			finish();
		}
		Refresh();
		super.onResume();
	}

	@SuppressLint("NewApi")
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int idx, long arg3) {
		// Positions at or beyond the name count start create mode; an empty "ori_name" is what
		// `FolderSetView` reads as create.
		if (idx >= foldername.size()) {
			intent.removeExtra("to_search");
			intent.setClass(FolderView.this, FolderSetView.class);
			intent.putExtra("ori_name", "");
			startActivity(intent);
		} else {
			String str = foldername.get(idx).toString();
			cfDB = new Class_CustomFolderDB(FolderView.this);
			Cursor cursor = cfDB.SelectByCondition("name='" + str + "'");
			// Defaults to 1 here if no row matches, unlike -1 on long press.
			int folderid = 1;
			if (cursor.moveToFirst()) {
				folderid = cursor.getInt(0);
			}
			cfDB.close();
			cursor.close();
			intent.removeExtra("to_search");
			intent.setClass(FolderView.this, EncryptedListView.class);
			intent.putExtra("foldername", str);
			intent.putExtra("folderid", folderid);
			startActivity(intent);
		}
	}

	@SuppressLint("NewApi")
	/**
	 * 文本框Touch事件
	 */
	private View.OnTouchListener txtSearch_OnTouch = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// X is measured from the view's left edge: under 38 px counts as the clear icon
				// and within 48 px of the right edge counts as the go icon, both drawn by
				// `afterTextChanged`.
				int curX = (int) event.getX();
				if (curX < 38
						&& !TextUtils.isEmpty(mSearchView.getText())) {
					mSearchView.setText("");
					// Forwards the touch with input type TYPE_NULL so the field handles it without
					// bringing up the keyboard, then restores the saved type.
					int cacheInputType = mSearchView.getInputType();
					mSearchView.setInputType(InputType.TYPE_NULL);
					mSearchView.onTouchEvent(event);
					mSearchView.setInputType(cacheInputType);
					result = true;
					break;
				} else if (curX > (v.getWidth() - 48)
						&& !TextUtils.isEmpty(mSearchView.getText())) {
					intent.setClass(FolderView.this,
							EncryptedListView.class);
					// The search is shown as a folder titled with a string resource and the quoted
					// query; "folderid" 0 plus "to_search" carry the search.
					intent.putExtra("foldername",
							getString(2131165400) + "\"" + mSearchView.getText().toString()
									+ "\"");
					intent.putExtra("folderid", 0);
					intent.putExtra("to_search", mSearchView.getText()
							.toString());
					startActivity(intent);
				}
			}
			// True only for the clear branch; after starting a search, the field still processes
			// the touch.
			return result;
		}
	};

	/**
	 * 文本框变化监听
	 */
	private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			// Both icons appear only while there is text, which matches the touch zones checked in
			// `txtSearch_OnTouch`.
			if (!TextUtils.isEmpty(s)) {
				mSearchView.setCompoundDrawablesWithIntrinsicBounds(FolderView.this
						.getResources().getDrawable(R.drawable.search_clear),
						null, FolderView.this.getResources().getDrawable(
								R.drawable.search_go), null);
			} else {
				mSearchView.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, null);
			}
		}
	};
}

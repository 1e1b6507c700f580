/*
 * Builds list rows for encrypted entries from a database cursor and tracks which rows the user has
 * checked. The constructor reads the cursor once through getData and keeps only rows whose stored
 * encrypted path still exists on disk. Each kept row becomes a map with "name", "path", "id",
 * "type" and "img" entries. getView binds those maps into recycled rows, and each checkbox adds or
 * removes its row id in the shared selection list that selectAll fills and getResult returns. When
 * a search term is given, matches in name and path are marked for red display.
 */
package cn.talvirix.fof;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EncryptedListAdapter extends BaseAdapter {

	/**
	 * Ids (cursor column 0 as strings) of checked rows; getResult hands out this same list object,
	 * so later checks change what the caller holds.
	 */
	private ArrayList<String> select_item = new ArrayList<String>();
	private LayoutInflater layoutInflater;
	private ViewHolder holder = null;
	private List<Map<String, Object>> items = null;
	/**
	 * Must be set before getData runs, because getData reads it to decide whether to mark matches;
	 * the constructor keeps that order.
	 */
	private boolean flag = false;
	private String to_search;

	public EncryptedListAdapter(Context ctx, Cursor c, String search) {
		layoutInflater = LayoutInflater.from(ctx);
		this.to_search = search;
		// search must be non-null; the list screen passes "" when it is not searching.
		if (!to_search.equals("")) {
			flag = true;
		}
		items = getData(c);
	}

	public void selectAll() {
		select_item.clear();
		// The list is cleared first, so each id appears once even if some rows were already
		// checked; notifyDataSetChanged redraws the boxes as checked.
		for (int i = 0, len = items.size(); i < len; i++) {
			select_item.add(items.get(i).get("id").toString());
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public boolean checkFolder(int position) {
		// Folder rows are the ones getData gave the folder icon, for folder column value "1".
		return Integer.parseInt(items.get(position).get("img").toString()) == R.drawable.encrypted_folder;
	}

	@Override
	public Object getItem(int position) {
		// Returns the row's id string rather than the map, so callers can put it straight into an
		// "_ID=" condition.
		return items.get(position).get("id").toString();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getType(int position) {
		// "type" holds cursor column 5 as a string; the list screen opens type 1 without
		// decrypting.
		return Integer.parseInt(items.get(position).get("type").toString());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		holder = null;

		// Child views are looked up only for newly inflated rows; recycled rows carry their holder
		// in the tag.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.encryptedfilelistview_list, null);
			holder = new ViewHolder();

			holder.itemIcon = (ImageView) convertView.findViewById(R.id.enyImg);
			holder.itemText1 = (TextView) convertView.findViewById(R.id.enyFileName);
			holder.itemText2 = (TextView) convertView.findViewById(R.id.enyFilePath);
			holder.itemCheckBox = (CheckBox) convertView.findViewById(R.id.enyCheckbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.itemIcon.setBackgroundResource((Integer) (items.get(position).get("img")));
		// name and path were already escaped by toHtml, so fromHtml adds only the red search marks
		// as formatting.
		holder.itemText1.setText(Html.fromHtml(items.get(position).get("name").toString()));
		holder.itemText2.setText(Html.fromHtml(items.get(position).get("path").toString()));
		// The id rides on the checkbox tag, so the listener knows which entry the box belongs to
		// even after the row is recycled.
		holder.itemCheckBox.setTag(items.get(position).get("id").toString());

		// Checked state comes from select_item, not from the recycled view; a listener still
		// attached from the previous binding reads the new tag, finds select_item already matching
		// and changes nothing.
		if (select_item.contains(items.get(position).get("id").toString())) {
			holder.itemCheckBox.setChecked(true);
		} else {
			holder.itemCheckBox.setChecked(false);
		}

		// The contains checks keep each id listed at most once.
		holder.itemCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (!select_item.contains(buttonView.getTag().toString())) {
						select_item.add(buttonView.getTag().toString());
					}
				} else {
					if (select_item.contains(buttonView.getTag().toString())) {
						select_item.remove(buttonView.getTag().toString());
					}
				}
			}
		});
		return convertView;

	}

	public ArrayList<String> getResult() {
		return select_item;
	}

	public boolean directorOpen(int position) {
		Map<String, Object> map = items.get(position);
		return map.get("img").equals(R.drawable.encrypted_unknow) && map.get("type").equals("1");
	}

	private List<Map<String, Object>> getData(Cursor myCursor) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		if (myCursor.moveToFirst()) {
			do {
				map = new HashMap<String, Object>();
				String newPath = myCursor.getString(2);
				File f = new File(newPath);
				// Rows whose encrypted file is gone are skipped, so getCount can be smaller than
				// the cursor's row count.
				if (f.exists()) {
					String oriPath = myCursor.getString(1);
					// Splits at the last slash: "/sdcard/doc/a.txt" gives name "a.txt" and path
					// "/sdcard/doc/", keeping the trailing slash; with no slash the whole string
					// is the name and the path is empty.
					int i = oriPath.lastIndexOf("/");
					String oriName = oriPath.substring(i + 1);
					oriPath = oriPath.substring(0, (oriPath.lastIndexOf("/") + 1));
					String isFolder = myCursor.getString(3);
					if (flag) {
						// Mark the search term in name and path; toHtml shows it in red
						try {
							// With search "a", the name "data" becomes "d\0a\0t\0a\0", two marked
							// matches.
							oriName = oriName.replace(to_search, "\0" + to_search + "\0");
							oriPath = oriPath.replace(to_search, "\0" + to_search + "\0");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					map.put("name", toHtml(oriName));
					map.put("path", toHtml(oriPath));
					map.put("id", myCursor.getString(0));
					map.put("type", myCursor.getString(5));
					// Folder column "0" means a file and "1" a folder.
					if (isFolder.equals("0")) {
						map.put("img", R.drawable.encrypted_unknow);
					}

					if (isFolder.equals("1")) {
						map.put("img", R.drawable.encrypted_folder);
					}
					list.add(map);
				}
			} while (myCursor.moveToNext());
		}
		// The cursor is closed here, so the caller must not use it afterwards.
		myCursor.close();

		return list;
	}

	// Escapes the text so that getView's fromHtml shows it as it is; a search term between \0 marks turns red
	private static String toHtml(String text) {
		// Encoding runs before the marks are replaced so that characters like < in names are shown
		// literally: "a<b" searched for "b" becomes "a<\0b\0", then "a&lt;\0b\0", then "a&lt;<font
		// color='#FF0000'>b</font>".
		return TextUtils.htmlEncode(text).replaceAll("\0([^\0]*)\0", "<font color='#FF0000'>$1</font>");
	}

	/**
	 * Child views of one row, kept in the row's tag.
	 */
	static class ViewHolder {
		ImageView itemIcon;
		TextView itemText1;
		TextView itemText2;
		CheckBox itemCheckBox;
	}
}

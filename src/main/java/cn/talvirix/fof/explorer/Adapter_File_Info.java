/*
 * Feeds a ListView with rows for file entries, each showing a name, a type icon, a marker for
 * listed extensions and a checkbox tied to a shared list of selected paths. The constructor sets
 * folder state from that list, getView binds rows and loads icons for entries that are not folders
 * through the async loader, and checkbox clicks or addAll edit the list in place. Selecting a
 * folder first drops any selected paths beneath it, so the list does not hold both a folder and
 * its descendants. The selection list is the caller's own object, so the caller sees every change.
 */
package cn.talvirix.fof.explorer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.talvirix.fof.R;

import java.util.ArrayList;

public class Adapter_File_Info extends BaseAdapter {

	/**
	 * Caches the four child views of a row so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		ImageView itemIcon;
		ImageView itemRes;
		TextView itemText;
		CheckBox itemCheckBox;
	}

	private LayoutInflater layoutInflater;
	private ArrayList<Class_File_Info> fileInfoList = new ArrayList<Class_File_Info>();
	private ArrayList<String> select_item;
	private ListView listView;
	private Class_Async_Image_Loader asyncImageLoader;
	/**
	 * Kept as a field but reset at the start of every getView call, so it only refers to the row
	 * being bound.
	 */
	private ViewHolder holder = null;
	/**
	 * An entry matches only if it is written in lowercase with its leading dot, since getView
	 * lowercases the extension it compares.
	 */
	private ArrayList<String> fileType;
	private Context ctx;
	private Class_File_Info cfi;

	public Adapter_File_Info(Context context, ArrayList<String> type,
			ArrayList<Class_File_Info> fileList, ListView listView,
			ArrayList<String> select_item) {
		this.select_item = select_item;
		ctx = context;
		int len = fileList.size();
		for (int i = 0; i < len; i++) {
			cfi = fileList.get(i);
			// Type "0" marks a folder; folderState becomes 1 when the folder path itself is
			// selected and 2 when checkContain reports a match, otherwise it keeps its value.
			if ("0".equals(cfi.type)) {
				if (select_item.contains(cfi.path))
					cfi.folderState = 1;
				else if (Class_File_Relative.checkContain(select_item, cfi.path))
					cfi.folderState = 2;
			}
			fileInfoList.add(cfi);
		}
		layoutInflater = LayoutInflater.from(context);
		asyncImageLoader = new Class_Async_Image_Loader();
		this.listView = listView;
		fileType = type;
	}

	@Override
	public int getCount() {
		return fileInfoList.size();
	}

	/**
	 * Marks every entry checked and adds any path not already present, sending folders through
	 * addSelectedFolder so their selected descendants are dropped; nothing here asks the list to
	 * redraw.
	 */
	public void addAll() {
		int len = fileInfoList.size();
		Class_File_Info fi;
		for (int i = 0; i < len; i++) {
			fi = fileInfoList.get(i);
			if (!select_item.contains(fi.path)) {
				if (fi.type.equals("0")) {
					addSelectedFolder(fi.path);
					fi.folderState = 1;
				} else
					select_item.add(fi.path);
			}
			fi.checked = true;
			fileInfoList.set(i, fi);
		}
	}

	@Override
	public Object getItem(int position) {
		return fileInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		holder = null;
		if (convertView == null) {
			convertView = layoutInflater
					.inflate(R.layout.item_file_info, null);
			holder = new ViewHolder();
			holder.itemIcon = (ImageView) convertView
					.findViewById(R.file_info.iv_icon);
			holder.itemRes = (ImageView) convertView
					.findViewById(R.file_info.file_relative);
			holder.itemText = (TextView) convertView
					.findViewById(R.file_info.tv_filename);
			holder.itemCheckBox = (CheckBox) convertView
					.findViewById(R.file_info.chk_check);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		Class_File_Info tt = fileInfoList.get(position);
		if (tt != null) {
			holder.itemText.setText(tt.fileName);
			// For "Song.MP3" the substring from the last dot lowercases to ".mp3" and is looked up
			// in fileType; a name with no dot hides the marker.
			if (tt.fileName.lastIndexOf(".") < tt.fileName.length()
					&& tt.fileName.lastIndexOf(".") != -1) {
				if (fileType.contains(tt.fileName.substring(
						tt.fileName.lastIndexOf(".")).toLowerCase()))
					holder.itemRes.setVisibility(View.VISIBLE);
				else
					holder.itemRes.setVisibility(View.INVISIBLE);
			} else
				holder.itemRes.setVisibility(View.INVISIBLE);
			// The icon tag is the type code followed by the path
			String imageUrl = tt.type + tt.path;
			// The tag lets the async callback find this row later; if the row has since been
			// recycled for another entry, its tag has changed and the loaded drawable is not
			// applied to it.
			holder.itemIcon.setTag(imageUrl);
			// Folders get a fixed icon chosen by folderState and never reach the loader.
			if ("0".equals(tt.type))
				switch (tt.folderState) {
				case 0:
					holder.itemIcon.setVisibility(View.VISIBLE);
					holder.itemIcon.setImageResource(R.drawable.file_folder);
					break;
				case 1:
					holder.itemIcon.setVisibility(View.VISIBLE);
					holder.itemIcon.setImageResource(R.drawable.folder_select_all);
					break;
				case 2:
					holder.itemIcon.setVisibility(View.VISIBLE);
					holder.itemIcon.setImageResource(R.drawable.folder_select);
					break;
				}
			else {
				// Returns a cached drawable at once, or null while a background load starts; the
				// icon stays hidden until the callback finds the view by its tag.
				Drawable cachedImage = asyncImageLoader.loadDrawable(ctx,
						imageUrl, new Class_Async_Image_Loader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) listView
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag.setVisibility(View.VISIBLE);
									imageViewByTag
											.setImageDrawable(imageDrawable);
								}
							}
						});
				if (cachedImage == null)
					holder.itemIcon.setVisibility(View.INVISIBLE);
				else {
					holder.itemIcon.setVisibility(View.VISIBLE);
					holder.itemIcon.setImageDrawable(cachedImage);
				}
			}
			holder.itemCheckBox.setChecked(Class_File_Relative.isChecked(
					tt.path, select_item));
			// The tag carries the bound entry, so the listener acts on the item currently shown in
			// a recycled row.
			holder.itemCheckBox.setTag(tt);
			holder.itemCheckBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Class_File_Info fi = (Class_File_Info) v.getTag();
					ImageView imageViewByTag;
					int index = fileInfoList.indexOf(fi);
					// Checking a folder replaces its selected descendants with the folder and
					// shows the full-selection icon; checking a file just appends its path.
					if (((CheckBox) v).isChecked()) {
						if (fi.type.equals("0")) {
							addSelectedFolder(fi.path);
							fi.folderState = 1;
							imageViewByTag = (ImageView) listView
									.findViewWithTag(fi.type + fi.path);
							imageViewByTag
									.setImageResource(R.drawable.folder_select_all);
						} else
							select_item.add(fi.path);
						fi.checked = true;
					} else {
						// Unchecking removes only this exact path and resets folderState to 0.
						if (fi.type.equals("0")) {
							imageViewByTag = (ImageView) listView
									.findViewWithTag(fi.type + fi.path);
							imageViewByTag.setImageDrawable(ctx.getResources()
									.getDrawable(R.drawable.file_folder));
						}
						fi.checked = false;
						select_item.remove(fi.path);
						fi.folderState = 0;
					}
					fileInfoList.set(index, fi);
				}
			});
		}
		return convertView;
	}

	/**
	 * Removes every selected path under selectedName and then appends selectedName; item advances
	 * only when nothing was removed, so one in-place pass covers the list. With ["/a/b.txt",
	 * "/ab", "/c"] and "/a", "/a/b.txt" goes, "/ab" stays because of the trailing slash, and the
	 * result is ["/ab", "/c", "/a"].
	 */
	private void addSelectedFolder(String selectedName) {
		for (int i = 0, item = 0, len = select_item.size(); i < len; i++)
			if (select_item.get(item).toString().startsWith(selectedName + "/"))
				select_item.remove(item);
			else
				item++;
		select_item.add(selectedName);
	}

}

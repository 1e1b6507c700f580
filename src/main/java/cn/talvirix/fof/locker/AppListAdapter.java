/*
 * Backs the app lock list with a list of maps held by reference, so the caller and the adapter see
 * the same entries. toggle flips one item's locked flag in place and redraws the list. save then
 * rewrites the lock preferences file from scratch, one entry per locked package. AppLoadTask fills
 * the list and LockStateTask reads the saved file.
 */
package cn.talvirix.fof.locker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvirix.fof.R;

import java.util.List;
import java.util.Map;

/**
 * 程序锁列表的适配器：每行显示程序图标、名称和锁定状态；toggle 切换锁定，save 写入配置文件 lock
 */
public class AppListAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater layoutInflater;
	// 每项：icon 图标，name 名称，package 包名，locked 是否锁定
	private List<Map<String, Object>> items;

	public AppListAdapter(Activity activity, List<Map<String, Object>> items) {
		this.activity = activity;
		this.layoutInflater = LayoutInflater.from(activity);
		this.items = items;
	}

	/** 切换一项的锁定状态 */
	public void toggle(int position) {
		Map<String, Object> item = items.get(position);
		// Each map needs a Boolean under locked. A missing value throws NullPointerException when
		// unboxed.
		item.put("locked", !(Boolean) item.get("locked"));
		notifyDataSetChanged();
	}

	/** 保存锁定的程序：包名对应 false，即已锁定且尚未解锁 */
	public void save() {
		SharedPreferences.Editor editor = activity.getSharedPreferences("lock",
				Context.MODE_PRIVATE).edit();
		// Clearing drops every previous key. Unticked apps lose their entry, and each ticked one
		// starts again at false.
		editor.clear();
		for (Map<String, Object> item : items) {
			if ((Boolean) item.get("locked")) {
				editor.putBoolean(item.get("package").toString(), false);
			}
		}
		editor.commit();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.applocker_list, null);
			// The holder caches the three child views on the row's tag, so recycled rows skip
			// findViewById.
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.applocker_list_img);
			holder.name = (TextView) convertView.findViewById(R.id.applocker_list_name);
			holder.locked = (CheckBox) convertView.findViewById(R.id.applocker_list_cb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> item = items.get(position);
		holder.icon.setImageDrawable((Drawable) item.get("icon"));
		holder.name.setText(item.get("name").toString());
		// Set on every bind, because a recycled row still shows the tick of the item it held
		// before.
		holder.locked.setChecked((Boolean) item.get("locked"));
		return convertView;
	}

	/**
	 * Per-row cache of child views, stored as the row's tag.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView name;
		CheckBox locked;
	}
}

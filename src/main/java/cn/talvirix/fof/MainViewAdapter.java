/*
 * Hands each map built by FolderView.fillMap to one grid cell, putting its imageView and
 * imageTitle values into the cell's image and title views.
 */
package cn.talvirix.fof;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;

/**
 * 文件夹界面的网格适配器：每个自定义文件夹一格，最后是添加格，由FolderView.fillMap排列
 */
public class MainViewAdapter extends SimpleAdapter {

	public MainViewAdapter(Context context, ArrayList<String> foldername) {
		// The context must be the FolderView activity, since fillMap is called on it through a
		// cast before the adapter exists.
		super(context, ((FolderView) context).fillMap(foldername),
				R.layout.folderveiw_griditem, new String[] { "imageView",
						"imageTitle" }, new int[] {
						R.id.folderview_griditem_imageView,
						R.id.folderview_griditem_imageTitle });
	}
}

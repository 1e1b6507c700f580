/*
 * Lists the backup archives found directly under the storage root and lets the user restore or
 * delete one, or delete them all from the options menu. A restore clears the working data folder,
 * unzips the chosen archive into it and imports the database on a background thread. The thread
 * reports its outcome to mHandler, which shows the toast on the UI thread. The list is rebuilt
 * from disk in onCreate, in onResume and after every deletion, so list always mirrors what the
 * adapter shows.
 */
package cn.talvirix.fof;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.data.Class_Relative;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataRestoreView extends Activity implements AdapterView.OnItemClickListener
{

	ListView itemlist = null;
	List<Map<String, Object>> list;
	String[] todo = null;
	/**
	 * Used to find and bulk-delete backups; onItemClick builds its path from a separate literal of
	 * the same text.
	 */
	String PATH = "/sdcard/";
	String toRestore;
	private ProgressDialog progressDialog = null;
	private Handler mHandler;
	private static final int ITEM0 = Menu.FIRST;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datarestore);

		itemlist = (ListView) findViewById(R.id.datarestore_itemlist);
		todo = new String[] { getString(R.string.datarestoreview_todo_restore),
				getString(R.string.datarestoreview_todo_delete), getString(R.string.datarestoreview_todo_cancel) };
		refreshListItems();
		// Message 0 means the restore succeeded and 1 means it failed; any other code is ignored.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case 0:
					Toast.makeText(DataRestoreView.this, R.string.datarestoreview_todo_restore_succeed, Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(DataRestoreView.this, R.string.datarestoreview_todo_restore_failed, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public void onResume()
	{
		// Rebuilding here picks up archives that were added or removed while the screen was
		// hidden.
		refreshListItems();
		super.onResume();
	}

	private void refreshListItems()
	{
		list = buildListForSimpleAdapter();
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.datarestore_list, new String[] { "name" }, new int[] { R.id.datarestore_name });
		itemlist.setAdapter(adapter);
		itemlist.setOnItemClickListener(this);
		itemlist.setSelection(0);
	}

	private List<Map<String, Object>> buildListForSimpleAdapter()
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(3);
		Map<String, Object> map;

		File file = new File(PATH);
		File[] tmp = file.listFiles(new Backup_File_Filter());
		// listFiles returns null when the directory cannot be read
		int count = tmp == null ? 0 : tmp.length;
		// An empty result shows a toast and returns an empty list, which the adapter renders as an
		// empty view.
		if (count == 0)
			Toast.makeText(this, R.string.datarestoreview_no_file, Toast.LENGTH_LONG).show();
		else
			for (int i = 0; i < count; i++)
			{
				map = new HashMap<String, Object>();
				map.put("name", tmp[i].getName());
				list.add(map);
			}
		return list;
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// toRestore is a field rather than a local because the confirm dialog and the worker
		// thread read it later.
		toRestore = "/sdcard/" + list.get(position).get("name").toString();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.datarestoreview_choose_operation).setItems(todo, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int pos)
			{
				switch (pos)
				{
				case 0:
					// Restoring replaces the current data, so the user must confirm before
					// anything is deleted.
					new AlertDialog.Builder(DataRestoreView.this)
							.setIcon(R.drawable.warning)
							.setTitle(R.string.filesearch_prompt)
							.setMessage(R.string.datarestoreview_isrestoring_goon)
							.setNegativeButton(R.string.filesearch_cancel, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									return;
								}
							})
							.setPositiveButton(R.string.filesearch_ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									dialog.dismiss();

									// The old folder is deleted before unzipping, so the archive's
									// contents are not merged with existing files.
									Class_FileHelper.delDataDir("/sdcard/.fof/");
									Class_Relative.LogB("toRestore=|" + toRestore + "|");
									progressDialog = ProgressDialog.show(DataRestoreView.this, getString(R.string.datarestoreview_waiting), getString(R.string.datarestoreview_datarestoring_waiting), true);
									new Thread(new Runnable()
									{
										public void run()
										{
											try
											{
												// Both steps throw on failure; any exception skips
												// the success message and sends 1 instead.
												Class_FileHelper.unzipFile(toRestore, "/sdcard/.fof/");

												Class_FileHelper.importDB(DataRestoreView.this);
												Class_Relative.LogB("解压成功");
												mHandler.sendEmptyMessage(0);
											}
											catch (Exception e)
											{
												Class_Relative.LogB("解压失败");
												mHandler.sendEmptyMessage(1);
												e.printStackTrace();
											}
											progressDialog.dismiss();
										}
									}).start();

								}
							}).show();
					break;
				case 1:
					// Deleting a single backup needs no confirmation; the list is then rebuilt
					// without it.
					Class_FileHelper.delDataFile(toRestore);
					dialog.dismiss();
					refreshListItems();
					break;
				case 2:
					dialog.dismiss();
					break;
				}
			}
		});
		AlertDialog ad = builder.create();
		ad.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, ITEM0, 0, R.string.datarestoreview_delete_all_backup_file);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case ITEM0:
			// Deletes every file currently listed, not what is on disk now; the list is rebuilt
			// afterwards.
			int count = list.size();
			for (int i = 0; i < count; i++)
			{
				String toDelete = PATH + list.get(i).get("name").toString();
				Class_FileHelper.delDataFile(toDelete);
			}
			refreshListItems();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	class Backup_File_Filter implements FileFilter
	{

		public boolean accept(File pathname)
		{
			String name = pathname.getName();
			// For example, 404backup1.4fbu is accepted, while 404backup1.zip and mybackup.4fbu are
			// rejected.
			return name.startsWith("404backup") && name.endsWith(".4fbu");
		}
	}
}

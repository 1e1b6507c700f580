/*
 * Finds files on external storage whose extension matches a suffix-to-type table kept in the
 * database, then lists the matches grouped by type so the user can open, delete or select them for
 * encryption. onCreate loads the table into filetype, gathers the starting folders on a worker
 * thread and posts findfile. Each findfile step lists one folder through Class_File_Filter, which
 * stores matching files in ChildsList and appends subfolders to folderlist, then messages handler,
 * which updates progress and posts the next step. When folders run out or Stop is pressed,
 * InsertListView builds the ExpandableAdapter, whose checkboxes fill selectitems for the encrypt
 * button.
 */
package cn.talvirix.fof;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvirix.fof.data.AsyncImageLoader;
import cn.talvirix.fof.data.Class_CustomFolderDB;
import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.data.Class_Relative;
import cn.talvirix.fof.explorer.Act_Encrypt_File_List;
import cn.talvirix.fof.explorer.Class_File_Relative;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

// 敏感文件查找
public class FileSearchView extends Activity implements View.OnClickListener {
	/**
	 * Has no map until onCreate calls setfiletype, so folders can only be listed through it after
	 * that.
	 */
	private Class_File_Filter filter = new Class_File_Filter();
	/**
	 * Maps a lower-cased suffix with its leading dot to a type name; if two types list the same
	 * suffix, the row read last wins because put overwrites.
	 */
	private HashMap<String, String> filetype = new HashMap<String, String>(); // 文件后缀名，文件类型配置表
	/**
	 * Keeps database row order, which InsertListView uses to order the result groups.
	 */
	private ArrayList<String> foldername = new ArrayList<String>(); // 文件类型名（从数据库查询）
	private HashMap<String, String> folderid = new HashMap<String, String>(); // 文件类型名和id的配置表
	/**
	 * Opened in onCreate only to read or seed the type table, and closed again before scanning
	 * starts.
	 */
	private Class_CustomFolderDB cfDB; // 数据库操作

	private AlertDialog.Builder builder;
	private AlertDialog dialog;

	private ImageView scan = null; // 扫描动画图标控件
	private ProgressBar firstBar = null; // 扫描进度控件
	private RelativeLayout filesearch_main_relative_top = null; // 扫描图标控件
	private RelativeLayout filesearch_main_relative_scanning = null;// 扫描结果显示区的标题行
	private LinearLayout filesearch_main_linear_bottom_startscan = null; // 开始的界面
	private LinearLayout filesearch_main_linear_bottom_scan = null; // 暂停的界面
	private LinearLayout filesearch_main_linear_bottom_scanned = null; // 停止的界面
	private TextView filesearch_main_text_desc_before_scan = null; // 文件描述
	private TextView filesearch_main_text_scaning_list = null; // 扫描到的文件路径
	private TextView filesearch_main_text_scanning_result = null; // 扫描结果
	private ExpandableListView filesearch_main_list_view = null; // 扫描结果显示列表

	private AsyncImageLoader asyncImageLoader; // 图标异步加载对象
	/**
	 * Type name to matched files; the same list objects are later shared with the adapter, so
	 * removing a child there also shrinks the entry here.
	 */
	private HashMap<String, ArrayList<FileInfo>> ChildsList = new HashMap<String, ArrayList<FileInfo>>();// 子项HASH

	/**
	 * Starts with the configured scan roots and grows during the scan as the filter appends each
	 * subfolder it meets, making the walk breadth-first.
	 */
	private ArrayList<File> folderlist = new ArrayList<File>(); // 目录列表
	/**
	 * Checked rows, keyed "typeId/group/child" with the file path as value; the encrypt button
	 * reads the type id from the part before the first slash.
	 */
	private Hashtable<String, String> selectitems = new Hashtable<String, String>();// 已选择项
	private Context mcontext; // 获得上下文环境，用来查询文件类型
	private ProgressDialog progressDialog;
	private ArrayList<String> tempfolder;
	/**
	 * 0 lets each scan step schedule the next one; 1 (pause or stop) ends the chain after the step
	 * in progress.
	 */
	private int stop = 0; // 判断是否停止扫描，避免假死
	/**
	 * Counts every non-directory the filter sees, matched or not, and is shown as the total when
	 * the scan ends.
	 */
	private int filenumber = 0; // 文件个数
	private ExpandableAdapter viewAdapter; // 扫描结果ListView适配器
	private AnimationDrawable anim = null; // 扫描图标动画

	/**
	 * Values 1 to 3, taken as the chosen dialog index plus one; 3 requires a password before
	 * encrypting.
	 */
	private int encrypt_type = 1; // 加密类型
	private String[] openItems = { "打开", "删除" };
	// 文件长按打开菜单
	private int gPosition = 0;
	/**
	 * Row tapped last, stored by the child click listener so the open/delete dialog callback knows
	 * which file to act on.
	 */
	private int cPosition = 0;
	/**
	 * Used as the only scan root when the configured path list comes back empty.
	 */
	private String rootPath = "";

	// 更新扫描进度并继续扫描下一个目录
	Handler handler = new Handler() {
		// arg1 is the index of the folder just listed, so arg1 + 1 is the number of folders done;
		// posting findfile instead of calling it lets the UI redraw between folders.
		public void handleMessage(Message msg) {
			firstBar.setProgress(msg.arg1 + 1);
			// 使用handler.post()方法来启动线程的执行,就是UI线程会去执行该线程.
			handler.post(findfile);
		}
	};

	// 设置线程
	Runnable findfile = new Runnable() {
		// i is the next index into folderlist and survives pause, so Start resumes where the scan
		// stopped; scaninfo holds the shown paths oldest first so the oldest can be cut from the
		// end of scanMessage.
		int i = 0;
		Queue<String> scaninfo = new LinkedList<String>();
		String scanMessage = "";

		public void run() {
			if (i < folderlist.size()) { // 判断是否查找完毕
				// The maximum is reset on every step because folderlist keeps growing as
				// subfolders are found.
				firstBar.setMax(folderlist.size()); // 进度条长度
				File folder = folderlist.get(i); // 获得当前路径
				filesearch_main_text_desc_before_scan
						.setText(getString(R.string.security_scanning_description_number)
								+ folderlist.size()
								+ getString(R.string.filesearch_scanning_description_postfix)
								+ getString(R.string.filesearch_scanning_description_prefix)
								+ (i + 1)); // //显示：已经查找的文件总数和当前路径

				scaninfo.add(folder.getPath().toString() + "\n");
				// Keeps at most 18 paths on screen, newest first: from the nineteenth folder on,
				// the oldest queued path is polled and exactly its length is cut off the tail. For
				// example, at i = 18 the queue holds 19 entries; the first is removed from the end
				// and the new path is prepended, leaving 18 lines.
				if (i < 18) {
					scanMessage = folder.getPath().toString() + "\n" + scanMessage;
				} else {
					scanMessage = folder.getPath().toString() + "\n" + scanMessage.substring(0, scanMessage.length() - scaninfo.poll().length());
				}
				filesearch_main_text_scaning_list.setText(scanMessage);
				// The returned array is not used; the filter does all the work as side effects and
				// rejects every entry.
				folder.listFiles(filter);
				// Without this message nothing schedules the next step, which is how pause and
				// stop halt the scan.
				if (stop == 0) {
					Message msg = handler.obtainMessage();
					msg.arg1 = i;
					// sendMessage(msg)向Handler对象发送消息,使用Handler的handleMessage(Message msg)方法对消息进行处理.
					handler.sendMessage(msg);
				}
				i++;
			} else {

				// Reached when every folder, including those added during the scan, has been
				// listed; this branch shows the same finished screen as the Stop button.
				Drawable ob = scan.getBackground();
				AnimationDrawable anim = (AnimationDrawable) ob;
				anim.stop();

				InsertListView();
				handler.removeCallbacks(findfile);
				filesearch_main_relative_top.setVisibility(View.GONE);
				filesearch_main_linear_bottom_startscan.setVisibility(View.GONE);
				filesearch_main_linear_bottom_scan.setVisibility(View.GONE);
				filesearch_main_linear_bottom_scanned.setVisibility(View.VISIBLE);
				filesearch_main_list_view.setVisibility(View.VISIBLE);
				filesearch_main_text_scaning_list.setVisibility(View.GONE);
				filesearch_main_relative_scanning.setVisibility(View.GONE);
				filesearch_main_text_desc_before_scan
						.setText(Html
								.fromHtml("&nbsp;"
										+ getString(R.string.filesearch_scanning_description_prefix)
										+ filenumber
										+ getString(R.string.filesearch_scanning_description_file)));
				filesearch_main_text_scanning_result
						.setVisibility(View.VISIBLE);

			}
		}
	};

	/**
	 * 初始化扫面最基本需要的服务， 获得SD卡的状态，获得扫描主路径，初始化控件
	 * 
	 * **/
	public void onCreate(Bundle savedInstanceState) {
		// Because findfile is posted to the main thread, it cannot run until onCreate returns, so
		// the views looked up further down are set before the first step uses them.
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_filesearch);
		setContentView(R.layout.filesearchveiw);

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			rootPath = Environment.getExternalStorageDirectory().toString();
			builder = new AlertDialog.Builder(this);
			// The open/delete dialog reads gPosition and cPosition at click time, so one builder
			// serves every row.
			builder.setTitle(getResources().getString(R.string.encrypt_type_select)).setSingleChoiceItems(openItems, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						openAction(((FileInfo) viewAdapter.getChild(gPosition,
								cPosition)).filepath);
						break;
					case 1:
						delAction(((FileInfo) viewAdapter.getChild(gPosition,
								cPosition)).filepath);
						// Deleting shifts child positions, so selection keys built from positions
						// would point at other files; clearing them avoids that.
						selectitems.clear();
						viewAdapter.delChild(gPosition, cPosition);
						viewAdapter.notifyDataSetChanged();
						break;
					}
					dialog.dismiss();
				}
			});

			// 从数据库获取已经设置的文本后缀，音频后缀，视频后缀，图像后缀
			cfDB = new Class_CustomFolderDB(this);
			// Column 0 is the type id, 1 the type name and 2 a comma-separated suffix list.
			Cursor cursor = cfDB.SelectALL();
			int groupid = 0;
			// An empty table is seeded with four default types, then read back so both branches
			// fill foldername, folderid and filetype the same way.
			if (cursor.getCount() <= 0) { // 如果数据库是空的，则证明第一次运行程序，设置并添加 默认的4中类型
				cfDB.SelectALL().close();
				// 添加默认配置---开始
				cfDB.Add(new String[] { getString(R.string.folderview_music),
						Class_Relative.music });
				cfDB.Add(new String[] { getString(R.string.folderview_text),
						Class_Relative.text });
				cfDB.Add(new String[] { getString(R.string.folderview_photo),
						Class_Relative.photo });
				cfDB.Add(new String[] { getString(R.string.folderview_video),
						Class_Relative.video });
				// 添加默认配置---结束
				foldername.clear();
				// 重新查询，读取刚添加的默认配置
				cursor.close();
				cursor = cfDB.SelectALL();
				cursor.moveToFirst();
				do {
					String tmpname = cursor.getString(1).toString(); // 文件类型名
					String tmpid = cursor.getString(0).toString(); // 获取id
					foldername.add(tmpname); // 文件类型名放入文件类型名列
					folderid.put(tmpname, tmpid); // 类型名与id放入配置表
					String[] tmpalltype = cursor.getString(2).toString()
							.split(","); // 获取该类型对应的后缀
					for (int i = 0; i < tmpalltype.length; i++) { // 遍历其类型，然后放入配置表
						if (tmpalltype[i] != null) {
							// Suffixes are stored as given, so a stored suffix can only match if
							// it has the form the filter builds: lower case with a leading dot.
							filetype.put(tmpalltype[i], tmpname);
						}
					}
					groupid++;
				} while (cursor.moveToNext());
			} else {

				cursor.moveToFirst();
				do {
					String tmpname = cursor.getString(1).toString(); // 文件类型名
					String tmpid = cursor.getString(0).toString(); // 获取id
					foldername.add(tmpname); // 文件类型名放入文件类型名列
					folderid.put(tmpname, tmpid); // 类型名与id放入配置表
					String[] tmpalltype = cursor.getString(2).toString()
							.split(","); // 获取该类型对应的后缀
					for (int i = 0; i < tmpalltype.length; i++) { // 遍历其类型，然后放入配置表
						if (tmpalltype[i] != null) {
							filetype.put(tmpalltype[i], tmpname);
						}
					}
					groupid++;
				} while (cursor.moveToNext());
			}

			cursor.close();
			cfDB.close();
			// The filter holds this same map, so both see the entries loaded above.
			filter.setfiletype(filetype);
			asyncImageLoader = new AsyncImageLoader(); // 图标异步加载器

			scan = (ImageView) findViewById(R.id.scan);
			firstBar = (ProgressBar) findViewById(R.id.firstbar);
			filesearch_main_relative_top = (RelativeLayout) findViewById(R.id.filesearch_main_relative_top);
			filesearch_main_text_scanning_result = (TextView) findViewById(R.id.filesearch_main_text_scanning_result);
			filesearch_main_relative_scanning = (RelativeLayout) findViewById(R.id.filesearch_main_relative_scanning);
			filesearch_main_linear_bottom_startscan = (LinearLayout) findViewById(R.id.filesearch_main_linear_bottom_startscan);
			filesearch_main_linear_bottom_scan = (LinearLayout) findViewById(R.id.filesearch_main_linear_bottom_scan);
			filesearch_main_linear_bottom_scanned = (LinearLayout) findViewById(R.id.filesearch_main_linear_bottom_scanned);

			findViewById(R.id.filesearch_main_button_start)
					.setOnClickListener(this);
			findViewById(R.id.filesearch_main_button_pause)
					.setOnClickListener(this);
			filesearch_main_linear_bottom_startscan.findViewById(
					R.id.filesearch_main_button_stop).setOnClickListener(this);
			filesearch_main_linear_bottom_scan.findViewById(
					R.id.filesearch_main_button_stop).setOnClickListener(this);
			findViewById(R.id.filesearch_main_button_Encrypt)
					.setOnClickListener(this);

			filesearch_main_list_view = (ExpandableListView) findViewById(R.id.filesearch_main_list_view);

			mcontext = getApplicationContext();
			progressDialog = new ProgressDialog(this);

			if (stop == 0) {
				// 扫描图标动画
				Drawable ob = scan.getBackground();
				anim = (AnimationDrawable) ob;

				// 显示正在扫描的提示框
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setTitle(R.string.filesearch_prompt);
				progressDialog
						.setMessage(getString(R.string.filesearch_find_folder));
				progressDialog.setIcon(R.drawable.information);
				progressDialog.show();
				// Path lookup and folderlist setup run off the main thread while the spinner is
				// shown; the scan steps themselves run on the main thread through handler.
				new Thread() {
					public void run() {
						try {

							tempfolder = Class_Relative
									.getScanPath(FileSearchView.this);

							// Falls back to the storage root when no scan paths are configured.
							if (tempfolder.size() == 0) {
								tempfolder.add(rootPath);
							}
							for (int i = 0; i < tempfolder.size(); i++) {
								folderlist.add(new File(tempfolder.get(i)
										.toString()));
							}
							handler.post(findfile);
							// The animation starts half a second after the first step is posted,
							// and runOnUiThread is needed because drawables may only be changed on
							// the main thread.
							Thread.sleep(500);
							runOnUiThread(new Runnable() {
								public void run() {
									anim.start();
								}
							});
							// The spinner is cancelled in both the normal and the exception path,
							// so a failed path lookup does not leave it on screen.
							progressDialog.cancel();
						} catch (Exception ex) {
							progressDialog.cancel();
						}
					}
				}.start();
			}
			firstBar.setMax(folderlist.size());

			filesearch_main_linear_bottom_startscan.setVisibility(View.GONE);
			// Shows the scan controls (pause and stop) at once, because the scan starts without
			// waiting for the Start button.
			filesearch_main_linear_bottom_scan.setVisibility(View.VISIBLE);
			filesearch_main_linear_bottom_scanned.setVisibility(View.GONE);

			filesearch_main_text_desc_before_scan = (TextView) findViewById(R.id.filesearch_main_text_desc_before_scan);
			filesearch_main_text_scaning_list = (TextView) findViewById(R.id.filesearch_main_text_scaning_list);

			filesearch_main_list_view.setClickable(false);
			filesearch_main_list_view.setItemsCanFocus(true);
			filesearch_main_list_view
					.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

						public boolean onChildClick(ExpandableListView parent,
								View v, int groupPosition, int childPosition,
								long id) {
							gPosition = groupPosition;
							cPosition = childPosition;
							dialog = builder.create();
							dialog.show();
							// Returning false leaves the click unconsumed; the dialog is created
							// fresh from the shared builder on each tap.
							return false;
						}
					});
			registerForContextMenu(filesearch_main_list_view);
			stop = 0;

		} else {
			Toast.makeText(this, "未发现SD卡", Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}
	}

	public void onResume() {
		super.onResume();
		// Closes the screen whenever external storage is no longer available on resume.
		if (!Class_Relative.checkSdState()) {
			finish();
		}
	}

	/** 
	 * 处理扫描控制按钮和加密按钮的点击
	 * */
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.filesearch_main_button_start: // 开始查找
				// Posting findfile resumes from the saved index i; stop must also return to 0 so
				// the step sends its follow-up message.
				handler.post(findfile);
				filesearch_main_linear_bottom_startscan.setVisibility(View.GONE);
				filesearch_main_linear_bottom_scan.setVisibility(View.VISIBLE);
				filesearch_main_linear_bottom_scanned.setVisibility(View.GONE);
				anim.start();
				stop = 0;
				break;

			case R.id.filesearch_main_button_pause: // 暂停查找
				filesearch_main_linear_bottom_startscan
						.setVisibility(View.VISIBLE);
				filesearch_main_linear_bottom_scan.setVisibility(View.GONE);
				filesearch_main_linear_bottom_scanned.setVisibility(View.GONE);
				// Pause only raises the flag; the step that is already queued or running finishes,
				// and no further one is scheduled.
				anim.stop();
				stop = 1;
				break;

			case R.id.filesearch_main_button_stop: // 停止查找

				stop = 1;

				// A local anim is read from the icon background here, and it hides the field of
				// the same name.
				Drawable ob = scan.getBackground();
				AnimationDrawable anim = (AnimationDrawable) ob;
				anim.stop();

				// The result list is built from whatever was found so far, and any queued step is
				// removed so it cannot run after the finished screen is shown.
				InsertListView();
				handler.removeCallbacks(findfile);
				filesearch_main_relative_top.setVisibility(View.GONE);
				filesearch_main_linear_bottom_startscan.setVisibility(View.GONE);
				filesearch_main_linear_bottom_scan.setVisibility(View.GONE);
				filesearch_main_linear_bottom_scanned.setVisibility(View.VISIBLE);
				filesearch_main_list_view.setVisibility(View.VISIBLE);
				filesearch_main_text_scaning_list.setVisibility(View.GONE);
				filesearch_main_relative_scanning.setVisibility(View.GONE);
				filesearch_main_text_desc_before_scan
						.setText(Html
								.fromHtml("&nbsp;"
										+ getString(R.string.filesearch_scanning_description_prefix)
										+ filenumber
										+ getString(R.string.filesearch_scanning_description_file)));
				filesearch_main_text_scanning_result
						.setVisibility(View.VISIBLE);

				break;

			case R.id.filesearch_main_button_Encrypt:
				if (!selectitems.isEmpty()) {
					// 选择加密算法
					String[] items = {
							getResources().getString(
									R.string.encrypt_type_1),
							getResources().getString(
									R.string.encrypt_type_2),
							getResources().getString(
									R.string.encrypt_type_3) };
					// Resets to 1 because the choice dialog opens with index 0 checked and no
					// click event fires for a choice the user leaves as it is.
					encrypt_type = 1; // 与默认选中的第一项一致，不沿用上次取消前的选择
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(
							getResources().getString(
									R.string.encrypt_type_select))
							.setSingleChoiceItems(items, 0,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											encrypt_type = which + 1;
										}
									})
							.setPositiveButton(
									getResources().getString(
											R.string.encrypt_type_pos),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											
											// Types 1 and 2 go straight to the encryption screen;
											// type 3 first asks for a password.
											if(encrypt_type != 3){
												ArrayList<Integer> buffer = new ArrayList<Integer>(0);
												ArrayList<String> buf = new ArrayList<String>(0);
												// buf and buffer come from the same pass over
												// selectitems, so index k of each refers to one
												// file. For example, key "2/0/5" adds its path to
												// buf and type id 2 to buffer.
												Enumeration<String> e = selectitems.keys();
												
												
												while (e.hasMoreElements()) {
													String key = e.nextElement().toString();
													
													buf.add(selectitems.get(key).toString());
													buffer.add(Integer.parseInt(key.toString().substring(
																0,
																key.indexOf("/"))));
												}

												Intent intent = new Intent();
												intent.setClass(
														FileSearchView.this,
														Act_Encrypt_File_List.class);
												intent.putStringArrayListExtra(
														"list", buf);
												intent.putIntegerArrayListExtra(
														"type", buffer);
												intent.putExtra(
														"encrypt_type",
														encrypt_type);
												startActivity(intent);
												// This screen is closed once the encryption screen
												// is started.
												finish();
											}else{
												// 第三种加密方式需要先设置密码
												final EditText et = new EditText(FileSearchView.this);
												new AlertDialog.Builder(FileSearchView.this)
														.setTitle(
																R.string.filesearchview_needpwd_input)
														.setView(et)
														.setPositiveButton(
																getString(R.string.global_ok),
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dlg,
																			int which) {
																		String pass = et
																				.getText()
																				.toString();
																		// An empty password keeps the prompt open: setting
																		// Dialog's private mShowing to false makes the
																		// dismiss skip. A non-empty one sets it back to true
																		// so dismiss closes the prompt. Reflection errors
																		// are swallowed.
																		if (!pass
																				.equals("")) {
																			try {
																				Field field = dlg
																						.getClass()
																						.getSuperclass().getDeclaredField("mShowing");
																				field.setAccessible(true);
																				field.set(dlg,true);
																				dlg.dismiss();
																			} catch (Exception e) {}
																			
																			ArrayList<Integer> buffer = new ArrayList<Integer>(
																					0);
																			ArrayList<String> buf = new ArrayList<String>(
																					0);
																			Enumeration<String> e = selectitems
																					.keys();
																			while (e.hasMoreElements()) {
																				String key = e.nextElement().toString();
																				
																				buf.add(selectitems.get(key).toString());
																				buffer.add(Integer.parseInt(key.toString().substring(0,key.indexOf("/"))));
																			}

																			Intent intent = new Intent();
																			intent.setClass(FileSearchView.this,Act_Encrypt_File_List.class);
																			intent.putStringArrayListExtra("list", buf);
																			intent.putIntegerArrayListExtra("type",	buffer);
																			intent.putExtra("encrypt_type",	encrypt_type);
																			// Only this branch adds the "pass" extra.
																			intent.putExtra("pass",pass);
																			startActivity(intent);
																			finish();
																		} else {
																			Toast.makeText(
																					FileSearchView.this,
																					R.string.encryptedlistview_input_pwd,
																					Toast.LENGTH_LONG)
																					.show();
																			try {
																				Field field = dlg
																						.getClass()
																						.getSuperclass().getDeclaredField("mShowing");
																				field.setAccessible(true);
																				field.set(dlg,false);
																				dlg.dismiss();
																			} catch (Exception e) {}
																		}
																	}
																})
														.setNegativeButton(
																getString(R.string.global_cancel),
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		try {
																			// Restores mShowing to true so Cancel closes the
																			// prompt even after an earlier empty-password
																			// attempt.
																			Field field = dialog
																					.getClass()
																					.getSuperclass().getDeclaredField("mShowing");
																			field.setAccessible(true);
																			field.set(dialog,true);
																			dialog.dismiss();
																		} catch (Exception e) {}
																	}
																}).show();
											}
											
										}
									})
							.setNegativeButton(
									getResources().getString(
											R.string.encrypt_type_neg),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
					AlertDialog ad = builder.create();
					ad.show();
				} else {
					Toast.makeText(this,
							R.string.filesearch_No_Selected,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception in a button handler is only logged, so the screen stays as it was.
			Log.i("FileSearch", e.getMessage());
		}
	}

	// 当监听到返回键的时候，提示是否退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back asks for confirmation and is always consumed here; other keys go to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.filesearch_prompt)
					.setMessage(R.string.filesearch_quit)
					.setNegativeButton(R.string.filesearch_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.setPositiveButton(R.string.filesearch_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Removes the queued scan step and pending progress messages
									// so nothing touches the views after finish.
									handler.removeCallbacksAndMessages(null); // 退出之前
																		// 清除线程
									finish();
								}
							}).show();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// 当查找到所需要的文件后，显示文件到界面
	public void InsertListView() {
		// Groups and children are built in parallel, in foldername order, skipping types with no
		// matches. For example, a type "Music" with 3 files gives a group whose "group" text reads
		// "Music[3]" and whose "name" is "Music".
		List<Map<String, Spanned>> groups = new ArrayList<Map<String, Spanned>>();
		List<List<FileInfo>> childs = new ArrayList<List<FileInfo>>();

		String name;
		int find_type_number = 0;
		for (int i = 0; i < foldername.size(); i++) {
			name = foldername.get(i);
			if (ChildsList.get(name) != null) {
				find_type_number++;
				Map<String, Spanned> group = new HashMap<String, Spanned>();

				group.put("group", Html.fromHtml("<font color='#FFD700'>" + name
						+ "</font><font color='#FF6347'>["
						+ ChildsList.get(name).size() + "]</font>"));
				group.put("name", Html.fromHtml(name));
				groups.add(group);
				// The list is added by reference, not copied, so deletions through the adapter
				// also change ChildsList.
				childs.add(ChildsList.get(name));
			}
		}

		if (find_type_number == 0) {
			Toast.makeText(this, R.string.filesearchview_not_found_match,
					Toast.LENGTH_LONG).show();
		}
		// A new adapter replaces any earlier one, so selection keys from an earlier list may no
		// longer fit the rows.
		viewAdapter = new ExpandableAdapter(this, groups, childs);
		filesearch_main_list_view.setAdapter(viewAdapter);
		filesearch_main_list_view.setItemsCanFocus(true);
		registerForContextMenu(filesearch_main_list_view);
	}

	// ////////////////////////////////////////////////////文件打开等操作--开始
	private void openAction(String path) {
		// Opens the file with the type that Class_File_Relative works out for it.
		Class_File_Relative.openFile(this, new File(path),
				Class_File_Relative.getType(new File(path)));
	}

	private void delAction(String path) {
		new File(path).delete();
	}

	// ////////////////////////////////////////////文件打开等操作--结束

	/**
	 * 查询文件类型
	 * 
	 * **/
	public class Class_File_Filter implements FileFilter { // 过滤器，遍历所有文件和文件夹
		/**
		 * Suffix-to-type map shared with the activity and set through setfiletype.
		 */
		private HashMap<String, String> filetype;

		public void setfiletype(HashMap<String, String> filetype) {
			this.filetype = filetype;
		}

		/**
		 * Always returns false, so listFiles returns an empty array; its real output is the side
		 * effects on filenumber, ChildsList and folderlist. For example, "Song.MP3" becomes ".mp3"
		 * and is stored under whatever type that suffix maps to; a name with no dot is counted but
		 * never matched.
		 */
		public boolean accept(File pathname) {// 当它的返回值为false时,那么文件夹中的文件或文件夹将不会被添加进该文件夹的数据中
			if (!pathname.isDirectory()) {
				filenumber++;
				String end = pathname.getName().toLowerCase();
				if (end.contains(".")) {
					end = end.substring(end.lastIndexOf("."));
					String foldername = filetype.get(end);
					if (foldername != null) {
						ArrayList<FileInfo> child = new ArrayList<FileInfo>();
						if (ChildsList.containsKey(foldername)) {
							child = ChildsList.get(foldername);
						}
						FileInfo fileinfo = new FileInfo();
						fileinfo.fileName = pathname.getName();
						fileinfo.filepath = pathname.getPath();
						child.add(fileinfo);
						ChildsList.put(foldername, child);
					}
				}
			} else {
				// Appending here grows the list that findfile walks, so subfolders are visited
				// after everything already queued.
				folderlist.add(pathname);
			}
			return false;
		}
	};

	public class FileInfo implements Serializable {
		/**
		 * Display name only; the full path below is what open, delete and encrypt use.
		 */
		public String fileName = "";
		public String filepath = "";
	}

	class ExpandableAdapter extends BaseExpandableListAdapter {
		List<Map<String, Spanned>> groups;

		List<List<FileInfo>> childs;
		private Context context;
		Class_FileHelper.FileType filetype;

		public ExpandableAdapter(Context context,
				List<Map<String, Spanned>> groups, List<List<FileInfo>> childs) {
			this.groups = groups;
			this.childs = childs;
			this.context = context;
		}

		public Object getChild(int groupPosition, int childPosition) {
			// Reading a stale position throws IndexOutOfBoundsException, so callers must use
			// positions from the current list.
			return childs.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public void delChild(int groupPosition, int childPosition) {
			// A group left empty is removed from groups and childs at the same index to keep the
			// two lists aligned; otherwise its label is rebuilt with the new count.
			childs.get(groupPosition).remove(childPosition);
			if (childs.get(groupPosition).size() == 0) {
				childs.remove(groupPosition);
				groups.remove(groupPosition);
			} else {
				String name = groups.get(groupPosition).get("group").toString();
				// The label text is "name[count]", so cutting at the first "[" gives the type
				// name. For example, "Music[3]" becomes "Music", and since the child list is
				// shared with ChildsList its size is already 2 after the removal.
				name = name.substring(0, name.indexOf("["));
				Map<String, Spanned> group = new HashMap<String, Spanned>();
				group.put(
						"group",
						Html.fromHtml("<font color='#FFD700'>"
								+ name
								+ "</font><font color='#FF6347'>["
								+ ChildsList.get(name).size()
								+ "]</font>"));
				group.put("name", Html.fromHtml(name));
				groups.set(groupPosition, group);
			}
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			FileInfo temp;
			temp = (FileInfo) getChild(groupPosition, childPosition);
			RelativeLayout relativeLayout = null;
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			relativeLayout = (RelativeLayout) layoutInflater.inflate(
					R.layout.filesearchveiw_item, null);

			TextView filesearch_name = (TextView) relativeLayout
					.findViewById(R.id.filesearch_name);
			filesearch_name.setText(temp.fileName);

			final ImageView filesearch_icon = (ImageView) relativeLayout
					.findViewById(R.id.filesearch_icon);

			// Only the file name is used to judge the type, not the full path.
			File tmpfile = new File(temp.fileName);
			filetype = Class_FileHelper.FileType.OTHER;

			// 获取groupPosition的类型，以此从数据库获取的类型 id判断类型
			String id = folderid.get(groups.get(groupPosition).get("name")
					.toString());

			// 通过文件名判断文件类型
			int tmpint = Class_FileHelper.getType(mcontext, tmpfile);

			// The same tag is the loader key, so the callback finds this ImageView only if a row
			// with that key is still in the list, and otherwise skips it.
			filesearch_icon.setTag(tmpint + temp.filepath);
			Drawable cachedImage = asyncImageLoader.loadDrawable(
					FileSearchView.this, (tmpint + temp.filepath),
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String type) {
							ImageView imageViewByTag = (ImageView) filesearch_main_list_view
									.findViewWithTag(type);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});

			// A generic icon is shown until the loader calls back with the real one.
			if (cachedImage == null) {
				filesearch_icon.setImageDrawable(getResources().getDrawable(
						R.drawable.file_unknown));
			} else {
				filesearch_icon.setImageDrawable(cachedImage);
			}

			TextView filesearch_level = (TextView) relativeLayout
					.findViewById(R.id.filesearch_path);
			filesearch_level.setText(temp.filepath);

			CheckBox filesearch_chk = (CheckBox) relativeLayout
					.findViewById(R.id.filesearch_chk);
			// The checked state is restored before the listener is attached, so this restore does
			// not write to selectitems again.
			if (selectitems.containsKey(id + "/" + groupPosition + "/"
					+ childPosition)) {
				filesearch_chk.setChecked(true);
			}
			filesearch_chk
					.setOnCheckedChangeListener(new MyCheckBoxChangedListener(
							groupPosition, childPosition, temp.filepath, id));
			return relativeLayout;
		}

		public int getChildrenCount(int groupPosition) {
			return childs.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		public int getGroupCount() {
			return groups.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			Spanned text = groups.get(groupPosition).get("group");

			RelativeLayout relativeLayout = null;
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			relativeLayout = (RelativeLayout) layoutInflater.inflate(
					R.layout.filesearchveiw_group, null);

			TextView textView = (TextView) relativeLayout
					.findViewById(R.id.filesearch_text_title);
			textView.setText(text);

			return relativeLayout;
		}

		public boolean hasStableIds() {
			// Ids are plain positions, which change when rows are deleted, so they are not stable.
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Captures one row's position, path and type id so that toggling the checkbox adds or
		 * removes its key in selectitems. For example, type id 3, group 1, child 4 gives key
		 * "3/1/4".
		 */
		class MyCheckBoxChangedListener implements
				CheckBox.OnCheckedChangeListener {
			int groupPosition;
			int childPosition;
			String path;
			String id;

			MyCheckBoxChangedListener(int groupPosition, int childPosition,
					String path, String id) {
				this.groupPosition = groupPosition;
				this.childPosition = childPosition;
				this.path = path;
				this.id = id;
			}

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					selectitems.put(id + "/" + groupPosition + "/"
							+ childPosition, path);
				} else {
					selectitems.remove(id + "/" + groupPosition + "/"
							+ childPosition);
				}
			}
		}
	}
}

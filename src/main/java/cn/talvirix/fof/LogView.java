/*
 * Shows the log file's text in a scrollable TextView and offers one menu action that empties it.
 * onCreate reads the whole file once; the menu handler deletes and recreates the file through
 * Class_FileHelper and Class_Relative, then shows a cleared notice instead of rereading the file.
 */
package cn.talvirix.fof;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.data.Class_Relative;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/***
 * 日志视图
 * 
 * 
 */
public class LogView extends Activity {
	private static String LOG_PATH = "/data/data/cn.talvirix.fof/databases/log.txt";
	TextView logText;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.title_log);
		setContentView(R.layout.logview);
		logText = (TextView) findViewById(R.id.show_log);
		// Without a scrolling movement method the TextView would not scroll through text longer
		// than its own height.
		logText.setMovementMethod(ScrollingMovementMethod.getInstance());
		StringBuffer buffer = new StringBuffer();
		try {
			FileInputStream fis = new FileInputStream(LOG_PATH);
			InputStreamReader isr = new InputStreamReader(fis, "utf-8");
			Reader in = new BufferedReader(isr);
			int ch;

			// Reads one char at a time until read returns -1 at end of file, so an empty file
			// leaves the buffer empty and shows blank text.
			while ((ch = in.read()) > -1) {
				buffer.append((char) ch);
			}
			in.close();
			logText.setText(buffer.toString());
		} catch (Exception e) {
			// Any failure while opening or reading, such as a missing file, shows the error string
			// instead of crashing.
			logText.setText(R.string.logview_file_read_error);
		}

	}

	/**
	 * 创建menu
	 * 
	 * @param menu
	 * @return
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 1 is the value onOptionsItemSelected switches on.
		menu.add(0, 1, 0, R.string.logview_menu_clean_log);
		menu.findItem(1);

		return true;
	}

	/**
	 * item选择
	 * 
	 * @param item
	 * @return
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 1:// 清空log文件
			Class_FileHelper.delDataFile(LOG_PATH);
			// 重建log文件
			Class_Relative.CreateLog(LOG_PATH);
			logText.setText(R.string.logview_log_clear);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

}

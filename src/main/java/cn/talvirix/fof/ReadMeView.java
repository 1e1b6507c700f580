/*
 * Activity that loads the help page bundled in the app's assets into the WebView of its layout,
 * under the readme title.
 */
package cn.talvirix.fof;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * 帮助界面：显示随程序附带的帮助页面
 */
public class ReadMeView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_readme);
		setContentView(R.layout.readmeview);
		((WebView) findViewById(R.id.web)).loadUrl("file:///android_asset/readme.html");
	}
}

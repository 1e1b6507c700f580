/*
 * Checks that the help screen loads readme.html from the app's assets into its WebView, and that
 * the bundled page contains the readme title string.
 */
package cn.talvirix.fof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadMeViewTest {

	@Test
	public void showsTheHelpPageShippedWithTheApp() throws Exception {
		ReadMeView view = Robolectric.buildActivity(ReadMeView.class).setup().get();
		WebView web = view.findViewById(R.id.web);
		assertEquals("file:///android_asset/readme.html", shadowOf(web).getLastLoadedUrl());
		InputStream in = view.getAssets().open("readme.html");
		assertTrue(new String(in.readAllBytes(), "UTF-8").contains(view.getString(R.string.title_readme)));
		in.close();
	}
}

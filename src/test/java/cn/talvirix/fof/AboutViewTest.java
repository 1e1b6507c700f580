/*
 * Robolectric test that starts the about screen and checks three things: its text equals the
 * main_about_desc string, the text holds exactly two URL spans, and a LinkMovementMethod makes the
 * spans clickable.
 */
package cn.talvirix.fof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutViewTest {

	@Test
	public void showsAboutTextWithClickableLinks() {
		AboutView about = Robolectric.buildActivity(AboutView.class).setup().get();
		TextView tv = (TextView) about.findViewById(R.id.aboutview_text);
		assertEquals(about.getString(R.string.main_about_desc), tv.getText().toString());
		// getUrls counts the URLSpan objects in the text.
		assertEquals(2, tv.getUrls().length);
		assertTrue(tv.getMovementMethod() instanceof LinkMovementMethod);
	}
}

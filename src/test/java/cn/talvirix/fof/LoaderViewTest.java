package cn.talvirix.fof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.guide.Guide_0;

import java.io.File;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoaderViewTest {

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		Class_FileHelper.delDataDir("/sdcard/.fof/");
	}

	@After
	public void tearDown() {
		Class_FileHelper.delDataDir("/sdcard/.fof/");
	}

	@Test
	public void firstLaunchMakesDataAndOpensGuide() {
		LoaderView loader = Robolectric.buildActivity(LoaderView.class).setup().get();
		assertTrue(new File("/sdcard/.fof/").isDirectory());
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(loader).getNextStartedActivity();
		assertEquals(Guide_0.class.getName(), next.getComponent().getClassName());
	}
}

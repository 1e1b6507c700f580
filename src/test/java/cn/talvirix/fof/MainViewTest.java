/*
 * Tests the main menu. Seven grid tiles and three buttons each start a screen, storage tiles
 * refuse to open without an SD card, and confirming quit on back also finishes the loader.
 * Quitting works through the static LoaderView.exit flag: the main screen sets it, and the loader
 * checks and clears it when it comes back to the front.
 */
package cn.talvirix.fof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;

import cn.talvirix.fof.note.NoteListView;

import com.waps.OffersWebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainViewTest extends SdcardTest {

	/** 点第 position 个图块，返回打开的界面 */
	private Intent tap(MainView main, int position) {
		// Passes a real tile view so the click handler gets what a user tap would give it; returns
		// null when nothing was started.
		GridView grid = (GridView) main.findViewById(R.id.main_grid);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void sevenTilesOpenTheirScreens() {
		MainView main = Robolectric.buildActivity(MainView.class).setup().get();
		Class<?>[] screens = { FolderView.class, FileSearchView.class, NoteListView.class,
				LoginManageView.class, MainManageView.class, OffersWebView.class, OffersWebView.class };
		assertEquals(7, ((GridView) main.findViewById(R.id.main_grid)).getCount());
		for (int i = 0; i < screens.length; i++) {
			Intent next = tap(main, i);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// Tile 3 opens login settings with state 0. Tile 5 opens the feedback page and shows a
			// thank-you toast. Tiles 5 and 6 both open OffersWebView.
			if (i == 3) {
				assertEquals(0, next.getIntExtra("state", 1));
			} else if (i == 5) {
				assertEquals(OffersWebView.FEEDBACK, next.getStringExtra(OffersWebView.PAGE));
				assertEquals("感谢您的意见和建议", ShadowToast.getTextOfLatestToast());
			}
		}
	}

	@Test
	public void logAboutAndHelpButtonsOpenTheirScreens() {
		MainView main = Robolectric.buildActivity(MainView.class).setup().get();
		int[] buttons = { R.id.main_log_button, R.id.main_about_button, R.id.main_help_button };
		Class<?>[] screens = { LogView.class, AboutView.class, ReadMeView.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void storageTilesToastWithoutStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainView main = Robolectric.buildActivity(MainView.class).setup().get();
		assertEquals("未检测到SD卡，部分功能无法使用", ShadowToast.getTextOfLatestToast());
		// Tiles 0, 1 and 4 need storage, so each shows the insert-card toast and starts nothing;
		// resetting first ties each toast to its own tap.
		for (int i : new int[] { 0, 1, 4 }) {
			ShadowToast.reset();
			assertNull(tap(main, i));
			assertEquals("请先插入SD卡", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void backAsksToQuitAndOkClosesLoaderToo() {
		ActivityController<LoaderView> loader = Robolectric.buildActivity(LoaderView.class).setup();
		MainView main = Robolectric.buildActivity(MainView.class).setup().get();
		// The loader is stopped, as it would be behind the main screen, so that restarting it
		// later replays its return to the front.
		loader.pause().stop();
		// Back is consumed and only asks; the screen keeps running until OK is pressed.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(main.isFinishing());
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(LoaderView.exit);
		assertTrue(main.isFinishing());
		// On coming back the loader finishes itself because exit is set, and clears the flag.
		loader.restart().start().resume();
		assertTrue(loader.get().isFinishing());
		assertFalse(LoaderView.exit);
	}
}

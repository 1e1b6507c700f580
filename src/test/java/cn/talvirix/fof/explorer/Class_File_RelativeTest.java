/*
 * Calls the static helpers of Class_File_Relative and the Class_StrComp comparator directly, with
 * no activity. It covers type detection by name, the two path-selection rules and name ordering.
 */
package cn.talvirix.fof.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.talvirix.fof.CryptTestBase;
import cn.talvirix.fof.data.Class_FileHelper.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Class_File_RelativeTest extends CryptTestBase {

	@Test
	public void getTypeFollowsTheFolderTypesExtensions() throws Exception {
		// Only x/a.MP3 is written, so x is a real folder. Every other name, a.MP3 included, is
		// missing under DIR and is typed from its extension alone, in either case.
		write("x/a.MP3", new byte[1]);
		String[] names = { "x", "a.bin", "a.MP3", "b.pdf", "c.jpeg", "d.rmvb", "e.apk", "noext" };
		FileType[] kinds = { FileType.FOLDER, FileType.OTHER, FileType.MUSIC, FileType.TEXT,
				FileType.PHOTO, FileType.VIDEO, FileType.APK, FileType.OTHER };
		for (int i = 0; i < names.length; i++) {
			// getType returns an int, compared here with the FileType ordinal; the name serves as
			// the failure message.
			assertEquals(names[i], kinds[i].ordinal(), Class_File_Relative.getType(new File(DIR + names[i])));
		}
	}

	@Test
	public void selectionRulesAndNameOrder() {
		ArrayList<String> picked = new ArrayList<String>(Arrays.asList("/sdcard/music/a.mp3", "/sdcard/doc"));
		// checkContain is true only when a picked path lies below the folder at a separator
		// boundary. So music contains a.mp3, mus does not, and doc does not contain itself.
		assertTrue(Class_File_Relative.checkContain(picked, "/sdcard/music"));
		assertFalse(Class_File_Relative.checkContain(picked, "/sdcard/mus"));
		assertFalse(Class_File_Relative.checkContain(picked, "/sdcard/doc"));
		// isChecked covers a picked path and everything beneath it. docs is not beneath doc, and a
		// picked child does not mark its parent.
		assertTrue(Class_File_Relative.isChecked("/sdcard/doc", picked));
		assertTrue(Class_File_Relative.isChecked("/sdcard/doc/x/y.txt", picked));
		assertFalse(Class_File_Relative.isChecked("/sdcard/docs/y.txt", picked));
		assertFalse(Class_File_Relative.isChecked("/sdcard/music", picked));

		File[] files = { new File("b"), new File("C"), new File("a") };
		// Names compare without regard to case, so C sorts after b.
		Arrays.sort(files, new Class_StrComp());
		assertEquals("[a, b, C]", Arrays.toString(files));
	}
}

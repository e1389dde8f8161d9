/*
 * Drives the launcher screen through Robolectric. Each check opens a fresh User_Main through
 * JobBase.main and clicks a button, then either reads which screen's intent was queued or follows
 * that intent to start the screen and read what it shows. The first test also covers the exit
 * dialog that back raises, answering it first with No and then with Yes.
 */
package com.tortarex.sitereporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Jobs 1 to 3: the main screen, and the contact and about screens it opens. */
public class MainScreenTest extends JobBase {

	@Test
	public void startMakesFoldersOpensEachScreenAndExitsOnYes() {
		User_Main main = main();
		assertTrue(new File(folder("Images")).isDirectory());
		assertTrue(new File(folder("Pdf")).isDirectory());

		int[] buttons = { R.id.startcam, R.id.sendmail, R.id.contactus, R.id.aboutus };
		Class<?>[] screens = { NewProject.class, GeneralTab.class, contactus.class, Aboutus.class };
		for (int i = 0; i < buttons.length; i++) {
			// A fresh main screen for each button, because New Report and Saved Reports finish the
			// screen they were clicked on.
			User_Main screen = main();
			click(screen, buttons[i]);
			assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			// New Report and Saved Reports close the main screen; contact and about keep it.
			assertEquals(i < 2, screen.isFinishing());
		}

		main.onBackPressed();
		assertEquals("Do you want to exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// No leaves the screen running; Yes, below, finishes it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		yes();
		assertTrue(main.isFinishing());
	}

	@Test
	public void contactShowsItsLayout() {
		User_Main main = main();
		click(main, R.id.contactus);
		assertTrue(shownText(follow(main)).contains("Contact us"));
	}

	@Test
	public void aboutShowsItsText() {
		User_Main main = main();
		click(main, R.id.aboutus);
		assertTrue(shownText(follow(main)).contains("Site Reporter records site inspections"));
	}

	/**
	 * The cast holds only while the contact and about layouts have a TextView as their whole
	 * content view.
	 */
	private static String shownText(Activity screen) {
		return ((TextView) shadowOf(screen).getContentView()).getText().toString();
	}
}

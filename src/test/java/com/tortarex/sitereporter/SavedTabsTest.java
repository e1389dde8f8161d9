/*
 * Opens GeneralTab from the main screen's sendmail button and checks both tabs: the reports list,
 * built from the report table, and the list of files in the Pdf folder. Rows are read by asking
 * the adapter for a view. Taps and long taps are fired directly on the ListView, and long-tap menu
 * items are chosen through the latest alert dialog.
 */
package com.tortarex.sitereporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

/** Jobs 15 and 16: the saved reports and the saved PDF files, from the main screen's sendmail button. */
public class SavedTabsTest extends JobBase {

	private static GeneralTab tabs() {
		User_Main main = main();
		click(main, R.id.sendmail);
		return follow(main);
	}

	private static String rowText(ListView list, int position, int id) {
		// Builds the row fresh from the adapter with no recycled view, so the test reads what the
		// adapter puts in a row without laying out the list.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void reportsTabListsReportsAndOpensOne() {
		// Stores the reports through DataHandle before the tabs open, so the list finds them when
		// it loads.
		DataHandle data = new DataHandle(context());
		data.new_report("Report1", "Bridge", "Jan 02, 2026", "Quay", "Ann");
		data.new_report("Report2", "Tower", "Feb 03, 2026", "Hill", "Bob");
		GeneralTab tabs = tabs();
		ListView list = (ListView) tabs.findViewById(R.id.reportlist);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Tower", rowText(list, 1, R.id.title1));
		assertEquals("Feb 03, 2026", rowText(list, 1, R.id.pdate1));

		// Tapping position 1 opens Summary for Report2, passing its title, id and date as extras,
		// and the tabs screen finishes.
		list.performItemClick(null, 1, 1);
		Intent summary = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Summary.class.getName(), summary.getComponent().getClassName());
		assertEquals("Tower", summary.getStringExtra("Title"));
		assertEquals("Report2", summary.getStringExtra("Id"));
		assertEquals("Feb 03, 2026", summary.getStringExtra("Date"));
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void emptyTabsShowTheirEmptyViewsAndBackReturnsToMain() {
		GeneralTab tabs = tabs();
		// R.id.reportlist is the reports tab and R.id.list the PDF tab. With nothing saved, each
		// shows its empty view.
		for (int id : new int[] { R.id.reportlist, R.id.list }) {
			ListView list = (ListView) tabs.findViewById(id);
			assertEquals(0, list.getAdapter().getCount());
			assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
		}
		tabs.onBackPressed();
		assertEquals(User_Main.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void pdfTabOpensMailsAndDeletesFiles() throws Exception {
		// Run first so that ExtPath is stored and the Pdf folder exists before files are written
		// into it.
		main();
		// The files hold JPEG bytes; the checks below look only at their names and uris.
		File first = jpeg(new File(folder("Pdf"), "Bridge.pdf"));
		File second = jpeg(new File(folder("Pdf"), "Tower.pdf"));
		GeneralTab tabs = tabs();
		ListView list = (ListView) tabs.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.GONE, ((View) list.getParent()).findViewById(android.R.id.empty).getVisibility());
		// The folder's listing order is not fixed, so the test first finds which position shows
		// Bridge.pdf.
		int bridge = rowText(list, 0, R.id.name1).equals("Bridge.pdf") ? 0 : 1;

		list.performItemClick(null, bridge, bridge);
		Intent view = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(first), view.getData());

		// A long tap offers a menu. Item 0 shares the file through a chooser whose inner intent
		// sends it as application/pdf, and item 1 deletes it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, bridge, bridge);
		chooseItem(0);
		Intent send = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pdf", send.getType());
		assertEquals(Uri.fromFile(first), send.getParcelableExtra(Intent.EXTRA_STREAM));

		list.getOnItemLongClickListener().onItemLongClick(list, null, bridge, bridge);
		chooseItem(1);
		assertFalse(first.exists());
		assertTrue(second.exists());
		// After the delete, the adapter holds only the remaining file, Tower.pdf.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Tower.pdf", rowText(list, 0, R.id.name1));
	}
}

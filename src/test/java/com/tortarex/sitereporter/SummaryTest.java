/*
 * Checks Summary on the report Bridge, stored directly through DataHandle. Page 1 holds a real
 * JPEG from the Images folder, and pages 2 and 3 hold "default". Row taps go through a two-item
 * dialog, where item 0 edits the page and item 1 deletes it. Page screens started for a result are
 * run by hand, and their result is passed back with receiveResult. The save and mail buttons write
 * Bridge.pdf into the Pdf folder, which the tests read back with iText. Native graphics mode lets
 * a test read a decoded thumbnail's real width.
 */
package com.tortarex.sitereporter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 8 to 14: a saved report's Summary, its pages, and its PDF. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SummaryTest extends JobBase {

	/**
	 * Set by bridge(), so a test can empty the photo file after the report is stored.
	 */
	private File photo;

	/** The report Bridge as the app stores it, pages 1 (with a photo), 2 and 3, opened as a saved report. */
	private Summary bridge() throws Exception {
		// Stores ExtPath and makes the Images and Pdf folders that folder() names.
		main();
		photo = jpeg(new File(folder("Images"), "Picture_1.jpg"));
		DataHandle data = new DataHandle(context());
		data.new_report("Report1", "Bridge", "Jan 02, 2026", "Quay", "Ann");
		data.insert_pages("Report1", 1, "Crack", "Jan 02, 2026", "Quay", "wide", photo.getPath());
		data.insert_pages("Report1", 2, "Rust", "Jan 03, 2026", "Pier", "deep", "default");
		data.insert_pages("Report1", 3, "Leak", "Jan 04, 2026", "Dock", "damp", "default");
		// Title, Id and Date are the extras the reports tab sends when a report is tapped, so
		// Summary opens as a saved report.
		return start(Summary.class, new Intent().putExtra("Title", "Bridge").putExtra("Id", "Report1").putExtra("Date", "Jan 02, 2026"));
	}

	private static ListView list(Summary summary) {
		return (ListView) summary.findViewById(R.id.pagelist);
	}

	private static View row(Summary summary, int position) {
		// A null convertView makes the adapter build the row fresh.
		return list(summary).getAdapter().getView(position, null, list(summary));
	}

	private static String rowTitle(Summary summary, int position) {
		return ((TextView) row(summary, position).findViewById(R.id.title1)).getText().toString();
	}

	private static void chooseOnRow(Summary summary, int position, int item) {
		// Item 0 edits the tapped row's page; item 1 deletes it.
		list(summary).performItemClick(null, position, position);
		chooseItem(item);
	}

	/** Finishes a page screen that Summary started for a result, and hands that result back. */
	private static void saveAndReturn(Summary summary, IntentForResult request, Activity page, int save) {
		// The save id differs by screen: EditNew uses btnsaves and EditFindings uses btnsave.
		click(page, save);
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());
		// Passes the page's own result intent back to Summary, as the system would when the page
		// finishes.
		shadowOf(summary).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
	}

	@Test
	public void showsTheReportAndOneRowPerPage() throws Exception {
		Summary summary = bridge();
		assertEquals(asList("Bridge", "Jan 02, 2026", "Quay", "By Ann"), asList(text(summary, R.id.projectTitle),
				text(summary, R.id.projectDate), text(summary, R.id.projectlocs), text(summary, R.id.projectins)));
		assertEquals(3, list(summary).getAdapter().getCount());
		View row = row(summary, 1);
		// Comments are shown inside double quotes.
		String[] shown = { "Rust", "Jan 03, 2026", "Pier", "\"deep\"" };
		int[] ids = { R.id.title1, R.id.date1, R.id.loc1, R.id.Cmnt1 };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[i], ((TextView) row.findViewById(ids[i])).getText().toString());
		}
		ImageView noPhoto = (ImageView) row.findViewById(R.id.thumpimg);
		// A page whose image is "default" shows the no_photo drawable.
		assertEquals(R.drawable.no_photo, shadowOf(noPhoto.getDrawable()).getCreatedFromResId());
		ImageView thumb = (ImageView) row(summary, 0).findViewById(R.id.thumpimg);
		// Page 1's photo is decoded into a thumbnail 320 pixels wide.
		assertEquals(320, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void addedPageIsNumberedAfterTheHighestAndListed() throws Exception {
		Summary summary = bridge();
		// Deleting page 2 first leaves pages 1 and 3, so the new page must be numbered 4, one past
		// the highest. A count of pages would give 3.
		chooseOnRow(summary, 1, 1);
		click(summary, R.id.addpage);
		IntentForResult request = shadowOf(summary).getNextStartedActivityForResult();
		// The request's intent gives EditNew the report's date and location, which it fills in.
		EditNew page = start(EditNew.class, request.intent);
		assertEquals("Jan 02, 2026", text(page, R.id.pdates));
		assertEquals("Quay", text(page, R.id.pploc));
		type(page, R.id.ptitle, "Gap");
		saveAndReturn(summary, request, page, R.id.btnsaves);
		assertEquals(asList("1|Crack", "3|Leak", "4|Gap"), rows("SELECT pageno, pgtitle FROM pages ORDER BY pageno"));
		// After the result, the list reloads to three rows, with Gap last at position 2.
		assertEquals(3, list(summary).getAdapter().getCount());
		assertEquals("Gap", rowTitle(summary, 2));
	}

	@Test
	public void editOpensTheTappedRowsPageAndSavesIt() throws Exception {
		Summary summary = bridge();
		// Deleting page 1 moves the rows up, so row 1 now holds page 3, Leak. Editing must open
		// that row's page, not page 2.
		chooseOnRow(summary, 0, 1);
		chooseOnRow(summary, 1, 0);
		IntentForResult request = shadowOf(summary).getNextStartedActivityForResult();
		EditFindings page = start(EditFindings.class, request.intent);
		assertEquals("Leak", text(page, R.id.ptitle));
		type(page, R.id.ptitle, "Leak fixed");
		saveAndReturn(summary, request, page, R.id.btnsave);
		assertEquals(asList("2|Rust", "3|Leak fixed"), rows("SELECT pageno, pgtitle FROM pages ORDER BY pageno"));
		assertEquals("Leak fixed", rowTitle(summary, 1));
	}

	@Test
	public void deleteRemovesTheTappedRowsPage() throws Exception {
		Summary summary = bridge();
		// Row 0 is page 1, and after the list reloads it is page 2, so two deletes at position 0
		// remove pages 1 and 2 in turn.
		chooseOnRow(summary, 0, 1);
		assertEquals(asList("2", "3"), rows("SELECT pageno FROM pages ORDER BY pageno"));
		assertEquals(2, list(summary).getAdapter().getCount());
		chooseOnRow(summary, 0, 1);
		assertEquals(asList("3"), rows("SELECT pageno FROM pages"));
		assertEquals("Leak", rowTitle(summary, 0));
	}

	@Test
	public void deleteReportRemovesItsRowAndPages() throws Exception {
		Summary summary = bridge();
		click(summary, R.id.deletePro);
		// Deleting the report asks first; once confirmed, both tables are empty and the main
		// screen opens.
		yes();
		assertTrue(rows("SELECT * FROM report").isEmpty());
		assertTrue(rows("SELECT * FROM pages").isEmpty());
		assertEquals(User_Main.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
		assertTrue(summary.isFinishing());
	}

	@Test
	public void saveWritesTheReportAsPdfThenUnderANewName() throws Exception {
		Summary summary = bridge();
		click(summary, R.id.savePro);
		// Success is shown as a custom toast whose text is in R.id.textToShow.
		assertTrue(ShadowToast.showedCustomToast("Report Generated Successfully", R.id.textToShow));
		assertEquals(User_Main.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());

		PdfReader pdf = new PdfReader(new File(folder("Pdf"), "Bridge.pdf").getPath());
		// One cover page plus one page for each finding: 1 + 3 = 4.
		assertEquals(4, pdf.getNumberOfPages());
		String cover = PdfTextExtractor.getTextFromPage(pdf, 1);
		for (String field : new String[] { "REPORT", "Project Name: Bridge", "Date : Jan 02, 2026", "Inspected By : Ann", "Location : Quay" }) {
			assertTrue(field, cover.contains(field));
		}
		String[][] pages = { { "Title : Crack", "wide" }, { "Title : Rust", "deep" }, { "Title : Leak", "damp" } };
		for (int p = 0; p < pages.length; p++) {
			String text = PdfTextExtractor.getTextFromPage(pdf, p + 2);
			assertTrue(text, text.contains(pages[p][0]) && text.contains(pages[p][1]));
			// the photo, or the no_photo picture
			assertNotNull(pdf.getPageN(p + 2).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT));
		}

		// A second Summary saving the same report finds Bridge.pdf already there and writes
		// Bridge_1.pdf instead.
		click(start(Summary.class, summary.getIntent()), R.id.savePro);
		assertTrue(new File(folder("Pdf"), "Bridge_1.pdf").exists());
	}

	@Test
	public void mailMakesThePdfAndOffersItToMailApps() throws Exception {
		Summary summary = bridge();
		click(summary, R.id.emailPro);
		// Mailing writes the PDF, then starts a chooser that wraps an ACTION_SEND with the file as
		// its stream. Summary stays open.
		Intent chooser = shadowOf(summary).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Site Report Document", send.getStringExtra(Intent.EXTRA_SUBJECT));
		File pdf = new File(folder("Pdf"), "Bridge.pdf");
		assertEquals(Uri.fromFile(pdf), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(pdf.length() > 0);
		assertFalse(summary.isFinishing());
	}

	@Test
	public void unreadablePhotoKeepsEveryPageAndAFailedSaveSaysSo() throws Exception {
		Summary summary = bridge();
		// the camera wrote nothing
		new FileOutputStream(photo).close();
		// An empty photo file still gives all four PDF pages.
		click(summary, R.id.savePro);
		assertEquals(4, new PdfReader(new File(folder("Pdf"), "Bridge.pdf").getPath()).getNumberOfPages());

		// the storage is gone
		context().getSharedPreferences("ReportX", Context.MODE_PRIVATE).edit().putString("ExtPath", "/unmounted").commit();
		// A new Summary is started after ExtPath changes, so its save aims at the missing folder.
		// The failure shows a plain toast and Summary stays open.
		summary = start(Summary.class, summary.getIntent());
		click(summary, R.id.savePro);
		assertEquals("Report could not be generated", ShadowToast.getTextOfLatestToast());
		assertFalse(summary.isFinishing());
	}
}

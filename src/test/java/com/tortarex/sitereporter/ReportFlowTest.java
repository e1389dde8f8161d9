/*
 * Walks a report from the main screen's startcam button through NewProject into the Findings pages
 * and on to Summary. Each step checks the fields the screen shows and the rows that the report and
 * pages tables hold. The photo tests take the photo dialog's two items, 0 for the camera and 1 for
 * the gallery. They answer each request by hand through receiveResult, and a small content
 * provider supplies the gallery's file path. Each test expects report ids to start again at
 * Report1.
 */
package com.tortarex.sitereporter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Jobs 4 to 7: a new report, its date, its finding pages and their photos, from the startcam button. */
public class ReportFlowTest extends JobBase {

	/**
	 * Uses the pattern the date field shows. For example, the fifth of March 2024 gives "Mar 05,
	 * 2024", as the picker test checks.
	 */
	private static final String TODAY = new SimpleDateFormat("MMM dd, yyyy").format(new Date());

	/**
	 * Goes through the main screen's button, so NewProject receives the intent the app itself
	 * sends.
	 */
	private static NewProject newProject() {
		User_Main main = main();
		click(main, R.id.startcam);
		return follow(main);
	}

	/** A report made through NewProject, and the Findings screen of its first page. */
	private static Findings firstPage(String title) {
		// The imageView6 button saves the report and opens its first page. The location and
		// inspector typed here come back as "Quay" and "Ann" in the report row.
		NewProject form = newProject();
		type(form, R.id.ptitle, title);
		type(form, R.id.ploc, "Quay");
		type(form, R.id.pinspct, "Ann");
		click(form, R.id.imageView6);
		return follow(form);
	}

	/**
	 * Null when the field has no error set, so assertNull can confirm that a field passed its
	 * check.
	 */
	private static String error(Activity activity, int id) {
		CharSequence error = ((EditText) activity.findViewById(id)).getError();
		return error == null ? null : error.toString();
	}

	@Test
	public void newReportsTakeTheNextIdAndOpenPageOne() {
		// The date field starts on today's day.
		assertEquals(TODAY, text(newProject(), R.id.pdate));
		Findings page = firstPage("Bridge");
		assertEquals("Page 1", text(page, R.id.pageno));
		assertEquals("Quay", text(page, R.id.pploc));
		assertEquals(TODAY, text(page, R.id.pdates));
		// A second report takes the next id, Report2. The row's columns, in order, are id, title,
		// date, location and inspector.
		firstPage("Tower");
		assertEquals(asList("Report1|Bridge|" + TODAY + "|Quay|Ann", "Report2|Tower|" + TODAY + "|Quay|Ann"),
				rows("SELECT * FROM report"));
	}

	@Test
	public void blankTitleSavesNothingAndBackReturnsToMain() {
		NewProject form = newProject();
		// Spaces alone count as a blank title.
		type(form, R.id.ptitle, "   ");
		click(form, R.id.imageView6);
		assertEquals("please input text", error(form, R.id.ptitle));
		assertEquals("Fill the required field", ShadowToast.getTextOfLatestToast());
		assertTrue(rows("SELECT * FROM report").isEmpty());
		// Nothing is started, so the form stays open for correction.
		assertNull(shadowOf(form).getNextStartedActivity());

		// Back returns to the main screen and finishes the form without asking anything.
		form.onBackPressed();
		assertEquals(User_Main.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		assertTrue(form.isFinishing());
	}

	@Test
	public void datePickerDoneWritesTheDayAndCancelKeepsIt() {
		NewProject form = newProject();
		click(form, R.id.pdate);
		// The date field opens the picker as the newest dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(2024, Calendar.MARCH, 5);
		// Done writes the picked day into the field in the MMM dd, yyyy pattern and closes the
		// dialog.
		dialog.findViewById(R.id.done).performClick();
		assertEquals("Mar 05, 2024", text(form, R.id.pdate));
		assertFalse(dialog.isShowing());

		click(form, R.id.pdate);
		dialog = ShadowDialog.getLatestDialog();
		DatePicker picker = (DatePicker) dialog.findViewById(R.id.datepicker);
		// The picker opens on the day picked last.
		assertEquals(asList(2024, Calendar.MARCH, 5), asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
		// The picker is moved to another day before Cancel, so the check below shows that Cancel
		// keeps the earlier day.
		picker.updateDate(2020, Calendar.JANUARY, 1);
		dialog.findViewById(R.id.cancel).performClick();
		assertEquals("Mar 05, 2024", text(form, R.id.pdate));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void nextSavesEachPageAndEndOpensSummary() {
		Findings page = firstPage("Bridge");
		// Pages 1 and 2 use btnnext, which opens a new Findings screen numbered one higher. Page 3
		// uses btnend, which saves it and opens Summary.
		for (int n = 1; n <= 3; n++) {
			assertEquals("Page " + n, text(page, R.id.pageno));
			type(page, R.id.ptitle, "Crack " + n);
			type(page, R.id.notes, "wide\ndeep");
			click(page, n < 3 ? R.id.btnnext : R.id.btnend);
			if (n < 3) {
				// Each Next starts a fresh Findings screen, so the test follows it to fill in the
				// next page.
				page = follow(page);
			}
		}
		Summary summary = follow(page);
		assertEquals("Bridge", text(summary, R.id.projectTitle));
		assertEquals(3, ((ListView) summary.findViewById(R.id.pagelist)).getAdapter().getCount());
		// Each page row holds report id, page number, title, date, location, comment and image
		// path. The date and location come from the report, and with no photo the image column
		// holds "default".
		String fields = "|" + TODAY + "|Quay|wide\ndeep|default";
		assertEquals(asList("Report1|1|Crack 1" + fields, "Report1|2|Crack 2" + fields, "Report1|3|Crack 3" + fields),
				rows("SELECT * FROM pages"));
	}

	@Test
	public void fiveCommentLinesOrNoDateSaveNothingAndBackAsksToClose() {
		Findings page = firstPage("Bridge");
		// Five lines is one more than the limit of four, so btnnext refuses to save.
		type(page, R.id.notes, "1\n2\n3\n4\n5");
		click(page, R.id.btnnext);
		assertEquals("Maximum 4 lines", error(page, R.id.notes));
		// Four lines pass the notes check, but an empty date still blocks btnend.
		type(page, R.id.notes, "1\n2\n3\n4");
		type(page, R.id.pdates, "");
		click(page, R.id.btnend);
		assertEquals("please input text", error(page, R.id.pdates));
		assertTrue(rows("SELECT * FROM pages").isEmpty());
		assertNull(shadowOf(page).getNextStartedActivity());

		// Back on a page asks first; yes() confirms, and the main screen opens.
		page.onBackPressed();
		yes();
		assertEquals(User_Main.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Taps the photo view and picks item 0 (camera) or 1 (gallery) in the dialog it shows. Returns
	 * the request the page started for a result, to be answered with receiveResult.
	 */
	private static IntentForResult choosePhoto(Activity page, int item) {
		click(page, R.id.photo);
		chooseItem(item);
		return shadowOf(page).getNextStartedActivityForResult();
	}

	@Test
	public void cameraPhotoIsShownAndStoredWithThePage() throws Exception {
		Findings page = firstPage("Bridge");
		IntentForResult camera = choosePhoto(page, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera is told to write into the Images folder. The test writes a real JPEG at that
		// path before answering RESULT_OK, because the page then shows that file as a bitmap.
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(new File(folder("Images")), shot.getParentFile());
		jpeg(shot);
		shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertNotNull(((BitmapDrawable) ((ImageView) page.findViewById(R.id.photo)).getDrawable()).getBitmap());
		// The edit control editss becomes visible once a photo is shown.
		assertEquals(View.VISIBLE, page.findViewById(R.id.editss).getVisibility());
		click(page, R.id.btnend);
		// The page row stores the photo's full path in imgloc.
		assertEquals(asList(shot.getPath()), rows("SELECT imgloc FROM pages"));
	}

	/** The device's gallery: answers the DATA column of the picked image. */
	public static class Gallery extends ContentProvider {
		/**
		 * The path the provider returns for every query. It is static, so each test sets it before
		 * the page queries the provider, and null gives a row whose DATA is null.
		 */
		static String picked;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the uri, projection and selection, and returns one row with the single DATA
		 * column.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picked });
			return cursor;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/**
		 * Insert, delete and update change nothing and are not called in these tests.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void cancelledCameraGalleryCopyEditPhotoAndRemove() throws Exception {
		Findings page = firstPage("Bridge");
		IntentForResult camera = choosePhoto(page, 0);
		File empty = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The page creates the camera's target file before the camera runs and deletes it when the
		// camera is cancelled.
		assertTrue(empty.exists());
		shadowOf(page).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertFalse(empty.exists());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.editss).getVisibility());

		Gallery.picked = jpeg(new File(context().getCacheDir(), "picked.jpg")).getPath();
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		IntentForResult pick = choosePhoto(page, 1);
		shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		// A gallery pick is copied into the Images folder, and imgname holds the copy's path. The
		// equal lengths show that the copy is whole.
		File copy = new File(page.imgname);
		assertEquals(new File(folder("Images")), copy.getParentFile());
		assertEquals(new File(Gallery.picked).length(), copy.length());
		assertEquals(View.VISIBLE, page.findViewById(R.id.editss).getVisibility());

		click(page, R.id.editss);
		// Item 0 of the edit dialog asks to edit the photo and gets the not-available toast.
		chooseItem(0);
		assertEquals("This Feature is not available in your phone", ShadowToast.getTextOfLatestToast());
		click(page, R.id.editss);
		// Item 1 removes the photo: the edit control hides again, and the page saves "default" in
		// imgloc.
		chooseItem(1);
		assertEquals(View.INVISIBLE, page.findViewById(R.id.editss).getVisibility());
		click(page, R.id.btnend);
		assertEquals(asList("default"), rows("SELECT imgloc FROM pages"));
	}

	@Test
	public void cancelledCameraOrPathlessGalleryItemKeepsThePhotoPickedBefore() throws Exception {
		Findings page = firstPage("Bridge");
		Gallery.picked = jpeg(new File(context().getCacheDir(), "picked.jpg")).getPath();
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		Intent item = new Intent().setData(Uri.parse("content://gallery/1"));
		shadowOf(page).receiveResult(choosePhoto(page, 1).intent, Activity.RESULT_OK, item);
		String copy = page.imgname;
		// Neither a cancelled camera nor, after the next line, a gallery row with a null path may
		// replace the copy picked first; the saved row still holds that copy.
		shadowOf(page).receiveResult(choosePhoto(page, 0).intent, Activity.RESULT_CANCELED, null);
		Gallery.picked = null;
		shadowOf(page).receiveResult(choosePhoto(page, 1).intent, Activity.RESULT_OK, item);
		click(page, R.id.btnend);
		assertEquals(asList(copy), rows("SELECT imgloc FROM pages"));
	}
}

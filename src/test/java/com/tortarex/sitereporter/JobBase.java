package com.tortarex.sitereporter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** What the jobs' tests share: the app's start, following its intents, its dialogs and its data. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobBase {

	@Before
	public void runTasksInPlace() {
		// Summary's AsyncTasks run their background part at once; their results still go through the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Opens the app at its launcher, which stores ExtPath and makes the folders. */
	static User_Main main() {
		return start(User_Main.class, null);
	}

	/** Starts, as the system would, the screen that this one started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void chooseItem(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static String folder(String name) {
		return context().getSharedPreferences("ReportX", Context.MODE_PRIVATE).getString("ExtPath", null) + "/SiteReporter/" + name;
	}

	/** A real JPEG (the app's own no_photo asset) written to the given file. */
	static File jpeg(File file) throws Exception {
		try (InputStream in = context().getAssets().open("no_photo.jpg"); FileOutputStream out = new FileOutputStream(file)) {
			in.transferTo(out);
		}
		return file;
	}

	/** The rows of a query on the app's database, each row's columns joined by "|". */
	static List<String> rows(String sql, String... args) {
		SQLiteDatabase db = context().openOrCreateDatabase("ReportXDB", Context.MODE_PRIVATE, null);
		List<String> rows = new ArrayList<String>();
		try (Cursor c = db.rawQuery(sql, args)) {
			while (c.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) {
					row.append(i == 0 ? "" : "|").append(c.getString(i));
				}
				rows.add(row.toString());
			}
		} finally {
			db.close();
		}
		return rows;
	}
}

/*
 * Adds a new page to an existing report. onCreate reads the report id from the launching intent
 * and loads the report's highest page number, date and location from the SQLite database ReportXDB
 * to prefill the form. The user can capture a photo, pick one from the gallery (copied into the
 * app's image folder) or, on older API levels, open it in the Feather editor. Each result comes
 * back through onActivityResult and is shown scaled and EXIF-rotated. The imgname field carries
 * the chosen image between the listeners, the result handler and the save handler, which validates
 * the form and inserts one row into pages.
 */
package com.tortarex.sitereporter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class EditNew extends Activity {
	Button btnsave;
	ImageView photobox;
	Calendar dateandtime;
	EditText pdate;
	EditText ptitle;
	EditText ploc;
	EditText cmnts;
	TextView pagcnt;
	/**
	 * Report id taken from the launching intent's "id" extra; used as pid in every query and
	 * insert.
	 */
	private String report_id;
	/**
	 * Date and location read from the report row and copied into the new page's fields.
	 */
	private String dates;
	private String plocs;
	/**
	 * page_no holds the highest existing page number until onCreate increments it into the number
	 * of the page being created.
	 */
	int cnt, page_no;
	String location;
	String date;
	SQLiteDatabase db;
	ImageView cams;
	TextView edit;
	/**
	 * Base external directory read from the ReportX preferences; every image file path is built
	 * beneath it.
	 */
	private String path;
	/**
	 * Target length in pixels for the longer side of a decoded photo.
	 */
	private final int IMAGE_MAX_SIZE = 1250;
	/**
	 * Request code for the camera capture; 3 is the gallery pick and 19 the editor.
	 */
	int TAKE_PHOTO_CODE = 0;
	/**
	 * imgname is the current image's file path, or "" when none is chosen; temppath keeps the
	 * previous imgname so a failed or cancelled capture can restore it.
	 */
	public String imgname = "", temppath = "";
	/**
	 * Default decode options shared by the full-size decodes of editor results.
	 */
	BitmapFactory.Options options = new BitmapFactory.Options();
	private String imagePath;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editnewpage);
		btnsave = (Button) findViewById(R.id.btnsaves);
		photobox = (ImageView) findViewById(R.id.photo);
		cams = (ImageView) findViewById(R.id.edisd);
		edit = (TextView) findViewById(R.id.editss);

		dateandtime = Calendar.getInstance(Locale.US);

		pdate = (EditText) findViewById(R.id.pdates);
		ploc = (EditText) findViewById(R.id.pploc);

		ptitle = (EditText) findViewById(R.id.ptitle);
		cmnts = (EditText) findViewById(R.id.notes);

		// Must run before any photo action, since the capture and copy paths start with path.
		getData();

		Intent in = getIntent();
		// The launching intent must carry the report id as a String extra named "id", or the cast
		// fails.
		report_id = (String) in.getExtras().get("id");
		getFromDB();
		getReportFromDB();
		// For example, a report whose pages go up to 3 gets a new page numbered 4.
		page_no++;

		ploc.setText(plocs);
		pdate.setText(dates);

		pdate.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("SimpleDateFormat")
			public void onClick(final View v) {

				// create the listener
				DatePickerDailog dp = new DatePickerDailog(EditNew.this,
						dateandtime,
						new DatePickerDailog.DatePickerListner() {

							public void OnDoneButton(Dialog datedialog,
									Calendar c) {

								datedialog.dismiss();
								// Storing the pick in dateandtime makes the next dialog open on
								// the chosen day.
								dateandtime.set(Calendar.YEAR,
										c.get(Calendar.YEAR));
								dateandtime.set(Calendar.MONTH,
										c.get(Calendar.MONTH));
								dateandtime.set(Calendar.DAY_OF_MONTH,
										c.get(Calendar.DAY_OF_MONTH));

								((EditText) v)
										.setText(new SimpleDateFormat(
												"MMM dd, yyyy").format(c
												.getTime()));
							}

							public void OnCancelButton(Dialog datedialog) {
								datedialog.dismiss();

							}

						});
				dp.show();
			}
		});

		photobox.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				final String[] items = { "Take Photo", "Gallery" };
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
						EditNew.this);
				alertBuilder.setTitle("Select Image");
				alertBuilder.setIcon(R.drawable.icon);
				alertBuilder.setItems(items,
						new DialogInterface.OnClickListener() {

							@SuppressLint("SimpleDateFormat")
							public void onClick(DialogInterface dialog,
									int item) {
								if (item == 0) {
									try {
										File folder = new File(Environment
												.getExternalStorageDirectory()
												.toString());
										if (!folder.exists()) {
											folder.mkdirs();
										}

										SimpleDateFormat dateFormat = new SimpleDateFormat(
												"yyyyMMddHHmmss");
										String date = dateFormat
												.format(new Date());

										String photoFile = path
												+ "/SiteReporter/Images/"
												+ "Picture_" + date + ".jpg";
										// The old name is saved before imgname moves to the new
										// file, because the capture may still be cancelled.
										temppath = imgname;
										imgname = path
												+ "/SiteReporter/Images/"
												+ "Picture_" + date + ".jpg";

										File pictureFile = new File(photoFile);

										try {
											// Creates the empty target file in advance; a
											// cancelled capture deletes it again, and a creation
											// error is ignored.
											pictureFile.createNewFile();
										} catch (IOException e) {
										}

										Uri outputFileUri = Uri
												.fromFile(pictureFile);

										Intent cameraIntent = new Intent(
												"android.media.action.IMAGE_CAPTURE");
										cameraIntent.putExtra(
												MediaStore.EXTRA_OUTPUT,
												outputFileUri);

										// The camera writes the photo to the EXTRA_OUTPUT file and
										// reports back with request code 0.
										startActivityForResult(cameraIntent,
												TAKE_PHOTO_CODE);
									} catch (ActivityNotFoundException e) {
										// Without a camera app, the path set above is discarded.
										imgname = temppath;
										Toast.makeText(EditNew.this,
												"No camera app is available",
												Toast.LENGTH_SHORT).show();
									} catch (Exception e) {

									}
								}
								if (item == 1) {
									Intent pickIntent = new Intent();
									pickIntent.setType("image/*");
									pickIntent
											.setAction(Intent.ACTION_GET_CONTENT);
									// The chooser's result comes back with request code 3 and a
									// content uri, not a file path.
									startActivityForResult(
											Intent.createChooser(pickIntent,
													"Select Picture"), 3);

								}
							}
						});
				AlertDialog ab = alertBuilder.create();
				ab.show();
			}

		});

		btnsave.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// save the values from the input boxes as a new row
				// of the pages table in the Database
				db = openOrCreateDatabase("ReportXDB", Context.MODE_PRIVATE,
						null);
				// The database is opened before validation and closed after both branches.
				if (nullCheck()) {

					// The literal "default" is stored when no image is chosen.
					if (imgname.equals(""))
						imagePath = "default";
					else
						imagePath = imgname;

					// Values follow the pages column order: report id, page number, title, date,
					// location, comments, image path.
					db.execSQL(
							"INSERT INTO pages VALUES (?,?,?,?,?,?,?);",
							new Object[] { String.valueOf(report_id),
									page_no,
									ptitle.getText().toString(),
									pdate.getText().toString(),
									ploc.getText().toString(),
									cmnts.getText().toString(),
									imagePath });
					Toast.makeText(EditNew.this, "Page Saved Successfully",
							Toast.LENGTH_SHORT).show();

					Intent intent = new Intent();
					// RESULT_OK tells the calling activity that a page was added.
					setResult(RESULT_OK, intent);
					finish();

				} else {
					Toast.makeText(EditNew.this, "Fill the required field",
							Toast.LENGTH_SHORT).show();
				}

				db.close();
			}
		});

		edit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				final String[] items = { "Edit Photo", "Remove" };
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
						EditNew.this);
				alertBuilder.setTitle("Choose an option");
				alertBuilder.setIcon(R.drawable.icon);
				alertBuilder.setItems(items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								if (item == 0) {
									try {

										// Above API level 20 only a message is shown, and the
										// editor never starts.
										if (android.os.Build.VERSION.SDK_INT > 20) {

											Toast.makeText(
													EditNew.this,
													"This Feature is not available in your phone",
													Toast.LENGTH_LONG).show();
										} else {
											if (!imgname.equals("")) {
												String[] tools = { "DRAWING",
														"TEXT", "TILT_SHIFT",
														"CROP", "ADJUST",
														"ENHANCE", "BRIGHTNESS" };
												Intent newIntent = new Intent(
														EditNew.this,
														FeatherActivity.class);
												// The current image's file path is passed as the
												// intent data, with the tool names as an extra; the
												// edited image returns with request code 19.
												newIntent.setData(Uri
														.parse(imgname));
												newIntent.putExtra(
														"extra-api-key-secret",
														"YOUR_AVIARY_API_SECRET");
												newIntent.putExtra(
														"tools-list", tools);
												startActivityForResult(
														newIntent, 19);

											} else {
												Toast.makeText(
														EditNew.this,
														"No Image is Selected For Editing\nFirst Select an image from gallery or take a photo",
														Toast.LENGTH_LONG)
														.show();
											}

										}
									} catch (Exception e) {

									}
								}
								if (item == 1) {
									try {
										Bitmap bitmap = BitmapFactory
												.decodeResource(
														getResources(),
														R.drawable.scenary);

										photobox.setImageBitmap(bitmap);

										// Clearing the name makes a later save store "default" and
										// makes Edit Photo refuse.
										imgname = "";

									} catch (Exception e) {

									} finally {
										// In a finally block, so the edit link hides even if the
										// placeholder fails to decode.
										edit.setVisibility(View.INVISIBLE);
									}
								}
							}
						});
				AlertDialog ab = alertBuilder.create();
				ab.show();
			}
		});
	}

	public boolean nullCheck() {
		boolean success = false;
		String pdat = pdate.getText().toString();
		String comn = cmnts.getText().toString();

		if (pdat.equals(""))
			pdate.setError("please input text");

		// Java's split drops trailing empty strings, so "a\nb\nc\nd\ne" gives 5 parts and fails,
		// while "a\n\n\n\n\n" gives 1 part and passes.
		String[] split = comn.split("\\n");

		if (split.length > 4)
			cmnts.setError("Maximum 4 lines");
		else {
			if (!pdat.equals(""))
				success = true;
			else
				success = false;
		}
		// True only when the date is filled and the comments have at most 4 lines; an empty date
		// marks its field even when the line check also fails.
		return success;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == TAKE_PHOTO_CODE && resultCode == Activity.RESULT_OK) {
			try {

				Log.d("CameraDemo", "Pic saved");

				// imgname already names the file the camera wrote to, set before the capture
				// started.
				File f = new File(imgname);

				Bitmap bitmap = decodeFile(f);
				photobox.setImageBitmap(bitmap);

				edit.setVisibility(View.VISIBLE);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (requestCode == 3 && resultCode == RESULT_OK) {
			try {
				// The gallery uri is resolved to a file path, then copied; on success copyFile
				// repoints imgname to the copy.
				imgname = getPath(data.getData());
				copyFile(imgname);

				// Pauses the calling thread for one second before the copy is decoded.
				Thread.sleep(1000);

				File f = new File(imgname);
				Bitmap bitmap = decodeFile(f);

				photobox.setImageBitmap(bitmap);
				edit.setVisibility(View.VISIBLE);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (requestCode == 4 && resultCode == RESULT_OK) {
			try {
				// Decodes at full size with the shared default options, without scaling or EXIF
				// rotation.
				Bitmap bitmap = BitmapFactory.decodeFile(imgname, options);
				photobox.setImageBitmap(bitmap);
				edit.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// A cancelled capture: the placeholder file is deleted and the earlier image name comes back.
		if (requestCode == TAKE_PHOTO_CODE && resultCode == RESULT_CANCELED) {
			try {
				File dlt = new File(imgname);
				dlt.delete();
			} catch (Exception e) {

			} finally {
				edit.setVisibility(View.INVISIBLE);
			}
			imgname = temppath;
		}

		if (requestCode == 19 && resultCode == Activity.RESULT_OK) {
			try {

				Uri mImageUri = data.getData();
				// The editor's result uri is resolved to a file path, which becomes the current
				// image.
				imgname = getPath(mImageUri);

				Bitmap bitmap = BitmapFactory.decodeFile(imgname, options);
				photobox.setImageBitmap(bitmap);

				edit.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns the file path from the first row of the media query. The uri must resolve through a
	 * provider that exposes the DATA column; a row without a path throws, which the callers catch.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// A managed query's cursor lifecycle is tied to the activity, so it is not closed here.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		if (cursor.isNull(column_index))
			throw new IllegalArgumentException("No file path for " + uri);
		return cursor.getString(column_index);
	}

	public void onBackPressed() {
		// No result is set, so the caller receives RESULT_CANCELED and no page is saved.
		finish();
	}

	public void getFromDB() {
		// creating the database object
		db = openOrCreateDatabase("ReportXDB", Context.MODE_PRIVATE, null);
		// An aggregate without GROUP BY returns exactly one row, so the loop reads at most that
		// single value.
		Cursor c = db.rawQuery("SELECT max(pageno) FROM  pages where pid=?",
				new String[] { String.valueOf(report_id) });
		int count = c.getCount();
		c.moveToFirst();

		for (int i = 0; i < count; i++) {
			page_no = c.getInt(0);
		}
		c.close();
		db.close();
	}

	public void getReportFromDB() {
		// creating the database object
		db = openOrCreateDatabase("ReportXDB", Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("SELECT * FROM  report where pid=?",
				new String[] { String.valueOf(report_id) });
		int count = c.getCount();
		c.moveToFirst();

		// When several report rows match, the last row's values win; with none, dates and plocs
		// stay null.
		for (int i = 0; i < count; i++) {
			dates = c.getString(c.getColumnIndex("date"));
			plocs = c.getString(c.getColumnIndex("ploc"));
			c.moveToNext();
		}
		c.close();
		db.close();
	}

	private void getData() {
		SharedPreferences setting = getSharedPreferences("ReportX", MODE_PRIVATE);
		path = setting.getString("ExtPath", null);
	}

	@SuppressLint("SimpleDateFormat")
	public void copyFile(String sources) {
		File folder = new File(Environment.getExternalStorageDirectory()
				.toString());
		if (!folder.exists()) {
			folder.mkdirs();
		}

		FileChannel source = null;
		FileChannel destination = null;
		try {

			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			String date = dateFormat.format(new Date());

			// The copy gets a new timestamped name in the same folder and pattern as camera
			// captures.
			String paths = path + "/SiteReporter/Images/" + "Picture_" + date
					+ ".jpg";

			File sourceFile = new File(sources);
			File destFile = new File(paths);
			if (!destFile.exists()) {
				destFile.createNewFile();
			}
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			// Copies the whole source in one transfer starting at offset 0 of the destination.
			destination.transferFrom(source, 0, source.size());

			// Reached only after a successful copy; on any exception imgname keeps the original
			// gallery path.
			imgname = paths;

		} catch (Exception e) {

		} finally {
			// Each channel is closed separately, so a failure closing one still lets the other
			// close.
			if (source != null) {
				try {
					source.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (destination != null) {
				try {
					destination.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Bitmap decodeFile(File f) {
		Bitmap b = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions, without allocating pixels; the stream is
			// then reopened because this pass has consumed it.
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			// Power-of-two sample size that brings the longer side near IMAGE_MAX_SIZE
			int scale = 1;
			// Images whose sides are both at most 1250 keep scale 1 and decode at full size.
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
				// For example, a 4000-pixel side gives log(0.3125)/log(0.5) ≈ 1.68, rounded to 2,
				// so scale 4 and 1000 pixels; a 2000-pixel side gives ≈ 0.68, rounded to 1, so
				// scale 2 and 1000 pixels.
				scale = (int) Math
						.pow(2,
								(int) Math.round(Math.log(IMAGE_MAX_SIZE
										/ (double) Math.max(o.outHeight,
												o.outWidth))
										/ Math.log(0.5)));
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// The decoder keeps one pixel in every scale pixels along each side.
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();

			Matrix matrix = new Matrix();
			// Orientation is read from imgname; every caller builds f from imgname, so it is the
			// same file.
			matrix.postRotate(getCameraPhotoOrientation(EditNew.this, imgname));

			// Rebuilds the bitmap with the rotation applied and filtering on; any exception above
			// leaves b as it was, possibly null.
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
					matrix, true);

		} catch (Exception e) {

		}
		return b;

	}
	
	public static int getCameraPhotoOrientation(Context context, String imagePath){
	     int rotate = 0;
	     try {

	         ExifInterface exif = new ExifInterface(new File(imagePath).getAbsolutePath());
	         // A missing orientation tag reads as normal, giving a rotation of 0.
	         int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);

	         // Only the three rotation tags map to clockwise degrees; flips and every other value
	         // keep 0, as does an unreadable file.
	         switch (orientation) {
	         case ExifInterface.ORIENTATION_ROTATE_270:
	             rotate = 270;
	             break;
	         case ExifInterface.ORIENTATION_ROTATE_180:
	             rotate = 180;
	             break;
	         case ExifInterface.ORIENTATION_ROTATE_90:
	             rotate = 90;
	             break;
	         }
	     } catch (Exception e) {
	         e.printStackTrace();
	     }
	      
	     return rotate;
	}

}

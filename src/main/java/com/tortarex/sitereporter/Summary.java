/*
 * Shows one saved site report: its header from the report table and its pages from the pages
 * table, both in the private ReportXDB database and keyed by the report id passed in the starting
 * intent. getFromDB reads the pages into parallel arrays, first on a background task and again
 * after each add, edit or delete. Each reload is followed by a new ImageAdapter over those arrays,
 * so list rows and the pagenos array stay aligned. Row taps offer edit, which opens EditFindings,
 * or delete; the add button opens EditNew, and both report back through onActivityResult. Save and
 * mail both run pdfconv, and vals chooses what happens once the PDF is built.
 */
package com.tortarex.sitereporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;

public class Summary extends Activity{

	ImageView mail,addpage,delete,saves;
	TextView title,date,pjloc,pjins;
	/**
	 * Parallel arrays filled by getFromDB: index i in each one describes the same page row, and
	 * the list position equals that index.
	 */
	String[] pjdate,pjtitle,loc,comn,paths;
	int[] pagenos;
	ListView lv;
	SQLiteDatabase db;
	/**
	 * Report key from the "Id" intent extra; every query and delete filters pid by it, so it must
	 * be set before getReportFromDB or getFromDB runs.
	 */
	String rep_id;
	BitmapFactory.Options options = new BitmapFactory.Options();

	static String pdf_path="";
	String path;
	/**
	 * Target in pixels for the larger side of a thumbnail decoded by decodeFile.
	 */
	private static final int IMAGE_MAX_SIZE = 1250;
	String reploc="",repins="";
	String report_title="";
	/**
	 * 0 means save and then return to the main screen, 1 means offer the PDF by mail; a button
	 * sets it just before pdfconv starts, and onPostExecute reads it when the task finishes.
	 */
	int vals=0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.summary_main); 
		// Loads the storage root that User_Main saved under ExtPath; path is null if it was never
		// stored.
		getData();
		title=(TextView)findViewById(R.id.projectTitle);
		date=(TextView)findViewById(R.id.projectDate);
		pjloc=(TextView)findViewById(R.id.projectlocs);
		pjins=(TextView)findViewById(R.id.projectins);
		lv=(ListView)findViewById(R.id.pagelist);
		mail=(ImageView)findViewById(R.id.emailPro);
		addpage=(ImageView)findViewById(R.id.addpage);
		delete=(ImageView)findViewById(R.id.deletePro);
		saves=(ImageView)findViewById(R.id.savePro);

		report_title= getIntent().getStringExtra("Title");
		title.setText(report_title);
		date.setText(getIntent().getStringExtra("Date"));
		rep_id=getIntent().getStringExtra("Id");
		// Runs after rep_id is read because it filters by it; it fills reploc and repins, which
		// the next two lines show.
		getReportFromDB();
		pjloc.setText(reploc);
		pjins.setText("By "+repins);

		// Page rows load off the main thread, and the list stays empty until the task attaches its
		// adapter.
		new dbload().execute();

		saves.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vals=0;
				new pdfconv().execute();
			}
		});

		mail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vals=1;
				new pdfconv().execute();
			}
		});

		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				AlertDialog.Builder al=new AlertDialog.Builder(Summary.this);
				al.setTitle("Site Reporter");
				al.setMessage("Confirm delete this report?");
				al.setIcon(R.drawable.icon);
				al.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						db=openOrCreateDatabase("ReportXDB", Context.MODE_PRIVATE, null);
						// Removes every page of the report, then the report row itself, then opens
						// the main screen and closes this one.
						db.execSQL("DELETE FROM pages where pid=?", new Object[]{String.valueOf(rep_id)});
						db.execSQL("DELETE FROM report where pid=?", new Object[]{String.valueOf(rep_id)});
						db.close();
						Toast.makeText(Summary.this, "Report Deleted Successfully", Toast.LENGTH_LONG).show();
						Intent ints=new  Intent(Summary.this, User_Main.class);
						startActivity(ints);
						finish();
					}
				});
				al.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog. cancel();
					}
				});
				AlertDialog dg=al.create();
				dg.show();
			}
		});

	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Copied to a final local so the dialog callback can still read the tapped row when an
			// action is chosen.
			final int pos = position;
			final CharSequence[] items= {"Edit","Delete"};
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Summary.this);
			alertBuilder.setTitle("Choose an action");
			alertBuilder.setIcon(R.drawable.icon);
			alertBuilder.setItems(items,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int item) {
					if(item==1){
						try {
							db = openOrCreateDatabase("ReportXDB", Context.MODE_PRIVATE, null);
							// Deletes the page stored for this row, whatever its position.
							db.execSQL("DELETE FROM pages where pid=? and pageno=?", new Object[]{String.valueOf(rep_id), pagenos[pos]});
							// Reloads every array and sets a fresh adapter, because the old
							// adapter still holds the arrays from before the delete.
							getFromDB();
							lv.setAdapter(new ImageAdapter(Summary.this,pjtitle,pjdate,loc,comn,paths));
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							db.close();
						}
					}if(item==0) {
						try {
							Intent editintent = new Intent(Summary.this,EditFindings.class);
							editintent.putExtra("id", rep_id);
							// EditFindings gets the stored page number of this row.
							editintent.putExtra("pageno", pagenos[pos]);
							// Request code 12 marks an edit; onActivityResult reloads the pages
							// when it comes back with RESULT_OK.
							startActivityForResult(editintent, 12);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			AlertDialog ab = alertBuilder.create();
			ab.show();

		}
	});

		addpage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent editintent = new Intent(Summary.this, EditNew.class);
					editintent.putExtra("id", rep_id);
					// Request code 11 marks a new page; a RESULT_OK reply reloads the list.
					startActivityForResult(editintent, 11);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		});

	}



	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}

	/**
	 * Replaces the six page arrays with new ones, one slot per page row in cursor order. Zero
	 * rows gives empty arrays. Adapters built earlier keep the old arrays, so callers attach a new
	 * adapter after each reload.
	 */
	public void getFromDB() {
		db = openOrCreateDatabase("ReportXDB", Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("SELECT * FROM  pages where pid=?", new String[]{String.valueOf(rep_id)});
		int rows = c.getCount();
		pjdate = new String[rows];
		pjtitle = new String[rows];
		loc = new String[rows];
		comn = new String[rows];
		paths = new String[rows];
		pagenos = new int[rows];
		c.moveToFirst();
		for (int i = 0; i < rows; i++) {
			pjtitle[i] = c.getString(c.getColumnIndex("pgtitle"));
			pjdate[i] = c.getString(c.getColumnIndex("date"));
			loc[i] = c.getString(c.getColumnIndex("ploc"));
			comn[i] = c.getString(c.getColumnIndex("comments"));
			paths[i] = c.getString(c.getColumnIndex("imgloc"));
			pagenos[i] = c.getInt(c.getColumnIndex("pageno"));
			c.moveToNext();
		}
		c.close();
		db.close();
	}

	/**
	 * Reads location and inspector for the report. With several matching rows the last one wins;
	 * with none, both fields keep their empty-string defaults.
	 */
	public void getReportFromDB() {
		db = openOrCreateDatabase("ReportXDB", Context.MODE_PRIVATE, null);
		Cursor c1 = db.rawQuery("SELECT * FROM  report where pid=?", new String[]{String.valueOf(rep_id)});
		int rows1 = c1.getCount();
		c1.moveToFirst();
		for (int i = 0; i < rows1; i++) {

			reploc = c1.getString(c1.getColumnIndex("ploc"));
			repins = c1.getString(c1.getColumnIndex("pinspc"));
			c1.moveToNext();
		}
		c1.close();
		db.close();
	}



	/**
	 * Asks before leaving: Yes opens the main screen and finishes this one, No only dismisses the
	 * dialog.
	 */
	public void onBackPressed() {
		AlertDialog.Builder al=new AlertDialog.Builder(this);
		al.setTitle("Site Reporter");
		al.setMessage("Do you want to Close this report?");
		al.setIcon(R.drawable.icon);
		al.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				Intent intent=new Intent(Summary.this, User_Main.class);
				startActivity(intent);
				finish();
			}
		});
		al.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				dialog. cancel();
			}
		});
		AlertDialog dg=al.create();
		dg.show();
	}

	/**
	 * Both request codes share one reload: re-query the pages and attach a new adapter. Any other
	 * result code, such as a cancel, leaves the list as it was.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 11) {
			if(resultCode == RESULT_OK) {
				getFromDB();
				lv.setAdapter(null);
				lv.setAdapter(new ImageAdapter(this, pjtitle, pjdate, loc, comn, paths));
			}
		}if (requestCode == 12) {
			if(resultCode == RESULT_OK) {
				getFromDB();
				lv.setAdapter(null);
				lv.setAdapter(new ImageAdapter(this, pjtitle, pjdate, loc, comn, paths));
			}
		}

	}


	/**
	 * Binds list rows to the arrays it is handed and keeps references to them, so fresh arrays
	 * from getFromDB only show once a new adapter is set. The row count is the length of titles.
	 */
	public class ImageAdapter extends BaseAdapter {
		String[] titles,dates,locs,comments,imagePaths;
		Context MyContext;

		public ImageAdapter(Activity activity, String[] t, String[] d, String[] l, String[] c,String[] p) {
			titles = t;
			dates = d;
			locs = l;
			comments = c;
			imagePaths=p;
		}

		public int getCount() {
			return titles.length;
		}

		/**
		 * Returns the position itself, since getView reads row data straight from the arrays.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View MView = convertView;
			// Inflates only when the list has no recycled row to reuse.
			if (convertView == null) {
				MView = getLayoutInflater().inflate(R.layout.summary_list, null);
			}
			TextView title=(TextView) MView.findViewById(R.id.title1);
			title.setText(titles[position]);

			TextView date=(TextView) MView.findViewById(R.id.date1);
			date.setText(dates[position]);

			TextView loc=(TextView) MView.findViewById(R.id.loc1);
			loc.setText(locs[position]);

			TextView comment=(TextView) MView.findViewById(R.id.Cmnt1);
			comment.setText("\"" + comments[position] + "\"");

			ImageView imgthumb=(ImageView) MView.findViewById(R.id.thumpimg);
			// Clears any bitmap left from the row's earlier use before the new image is set.
			imgthumb.setImageBitmap(null);

			// A row whose image path is the word default gets the placeholder drawable instead of
			// a decoded file. Otherwise the thumbnail is decoded on the calling thread each time
			// the row is bound.
			if(imagePaths[position].equalsIgnoreCase("default")) {
				imgthumb.setImageResource(R.drawable.no_photo);
			}else {
				Bitmap thumb = decodeFile(imagePaths[position]);
				imgthumb.setImageBitmap(thumb);
			}
			return MView;
		}
	}

	/**
	 * Decodes an image file in two passes: first only its bounds, to pick a sample size, then the
	 * pixels at that size. It then rotates the result by its EXIF angle. Any exception ends the
	 * work and returns whatever bitmap was made so far, or null if none was.
	 */
	private Bitmap decodeFile(String paths1) {
		Bitmap extbit = null;
	try {
		File gf = new File(paths1);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		FileInputStream fis = new FileInputStream(gf);

		BitmapFactory.decodeStream(fis, null, o);
		fis.close();
		//power-of-two sample size that brings the larger side near IMAGE_MAX_SIZE
		int scale = 1;
		if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
			// Example: a 5000x3000 photo gives 1250/5000 = 0.25, whose log base 0.5 is 2, so scale
			// is 4 and the decode comes out near 1250x750. A 3000-pixel side gives about 1.26,
			// which rounds to 1, so scale is 2 and that side comes out near 1500.
			scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
		}
		//decode with the computed sample size
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = scale;
		fis = new FileInputStream(gf);
		extbit = BitmapFactory.decodeStream(fis, null, opts);
		fis.close();
		//rotate the decoded image
		Matrix matrix = new Matrix();
		int orientation = getCameraPhotoOrientation(this, paths1);
		matrix.postRotate(orientation);
		// createBitmap applies the rotation with filtering; an angle of 0 keeps the image as
		// decoded.
		extbit = Bitmap.createBitmap(extbit, 0, 0, extbit.getWidth(), extbit.getHeight(), matrix, true);
	}catch (Exception e) {
	}
		return extbit;
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees: 90, 180 or 270 for the three rotate
	 * values. Normal, any other tag value, a missing tag or a read error all give 0.
	 */
	public static int getCameraPhotoOrientation(Context context,String imagePath) {
		int rotate = 0;
		try {
			File imageFile = new File(imagePath);
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:rotate = 270;break;
				case ExifInterface.ORIENTATION_ROTATE_180:rotate = 180;	break;
				case ExifInterface.ORIENTATION_ROTATE_90:rotate = 90;break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rotate;
	}

	/**
	 * Shows a progress dialog, loads the pages in the background, then attaches the adapter on the
	 * main thread; an exception during the load is swallowed.
	 */
	private class dbload extends AsyncTask<Void, Void, Void> {
		ProgressDialog loading;
		@Override
		protected Void doInBackground(Void... arg0) {
			try{
			getFromDB();
			}catch(Exception e)
			{}
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading=new ProgressDialog(Summary.this);
			loading.setMessage("Please wait a moment...");
			loading.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			loading.dismiss();
			 // The adapter is attached here and not in doInBackground because views may only be
			 // touched on the main thread.
			 lv.setAdapter(new ImageAdapter(Summary.this,pjtitle,pjdate,loc,comn,paths));
			try {
				Runtime.getRuntime().gc();
				System.gc();
				System.out.println("Garbage collected");
			}catch (Exception e)
			{}
		}
	}

	/**
	 * Builds the report PDF in the background. failed records any exception, so onPostExecute can
	 * choose between an error toast, the save path and the mail path.
	 */
	private class pdfconv extends AsyncTask<Void, Void, Void> {
		ProgressDialog loading;
		boolean failed;
		@Override
		protected Void doInBackground(Void... arg0) {

			try{
				Pdfconvert obj= new Pdfconvert(Summary.this);
				// Pdfconvert takes its inputs through static fields, which must be set before
				// pdfcreate. A failure is marked, and onPostExecute reports it.
				Pdfconvert.rep_id=rep_id;
				Pdfconvert.rep_tit=report_title;
				obj.pdfcreate();
			}
			catch(Exception e){failed=true;}
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading=new ProgressDialog(Summary.this);
			loading.setMessage("Please wait a moment...");
			loading.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			loading.dismiss();
			if(failed) {
				Toast.makeText(Summary.this, "Report could not be generated", Toast.LENGTH_LONG).show();
			}else if(vals==0) {
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.custtoast, (ViewGroup) findViewById(R.id.custom_toast_layout));
				TextView text = (TextView) layout.findViewById(R.id.textToShow);
				text.setText("Report Generated Successfully");
				Toast toast = new Toast(getApplicationContext());
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
				startActivity(new Intent(Summary.this,User_Main.class));
				finish();
			}else {
				// Mail path: shares the file named by the static pdf_path as a PDF attachment
				// through a chooser, with empty recipient and copy lists for the user to fill in.
				File file = new File(pdf_path);
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("application/pdf");
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Site Report Document");
				intent.putExtra(android.content.Intent.EXTRA_CC, new String[]{""});
				intent.putExtra(android.content.Intent.EXTRA_TEXT, "Hi ");
				intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
				startActivity(Intent.createChooser(intent, "Site Reporter Mail Chooser"));
			}
		}

	}

	private void getData() {
		SharedPreferences prefs = getSharedPreferences("ReportX", MODE_PRIVATE);
		// Reads the same preferences file and key that User_Main writes in storeData.
		path = prefs.getString("ExtPath", null);
	}
}

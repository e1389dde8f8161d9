/*
 * An Activity that edits one stored page of a report. It loads the pages row matching the report
 * id and page number, fills the form, and lets the user pick a date, take or choose a photo, and
 * edit or remove that photo. It then writes the form back with an UPDATE. The imgname field
 * carries the current photo path through the whole flow: getFromDB sets it, camera, gallery and
 * editor results replace it, Remove clears it, and save stores it, or "default" when it is empty.
 * New photos get timestamped names under the SiteReporter/Images folder inside the ExtPath
 * preference.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.tortarex.sitereporter.DatePickerDailog.DatePickerListner;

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
public class EditFindings extends Activity {
	Button btnsave;
	TextView pagcnt;
	int cnt;
	ImageView photobox, cams;
	TextView edit;
	/**
	 * Longest-side limit in pixels; decodeFile downsamples any image whose width or height exceeds
	 * it.
	 */
	private static final int IMAGE_MAX_SIZE = 1250;
	Calendar dateandtime;
	EditText pdate, ploc, ptitle, cmnts;
	private String report_id;
	private String path;
	String location, date;
	private String imagePath, pageTitle, pageLoc, pageDate, pageComments;
	int page_no;
	SQLiteDatabase db;
/**
 * Request code for the camera; the gallery uses 3 and the photo editor uses 19.
 */
int TAKE_PHOTO_CODE = 0;
/**
 * Path of the current photo; "" means none is selected, and a stored "default" means the
 * placeholder is shown.
 */
public String imgname ="";
/**
 * The imgname value from before a camera launch, restored when the camera is missing or the
 * capture is cancelled.
 */
public String temppath = "";
/**
 * Default options with no downsampling, shared by the full-size decodes for request codes 4 and
 * 19.
 */
BitmapFactory.Options options = new BitmapFactory.Options();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.editfind);
		btnsave = (Button) findViewById(R.id.btnsave);
		photobox = (ImageView) findViewById(R.id.photo);
		cams = (ImageView) findViewById(R.id.edisd);
		edit = (TextView) findViewById(R.id.editss);
		// Seeds the date picker and keeps the last chosen date, so the dialog reopens at that
		// date.
		dateandtime = Calendar.getInstance(Locale.US);
		pdate = (EditText) findViewById(R.id.pdates);
		ploc = (EditText) findViewById(R.id.pploc);
		ptitle = (EditText) findViewById(R.id.ptitle);
		cmnts = (EditText) findViewById(R.id.notes);
		// Loads path from preferences, which the camera and copyFile need to build file names.
		getData();

		
		// Creates the pages table on a fresh database so the query in getFromDB cannot fail
		// because the table is missing.
		try{
			db = openOrCreateDatabase("ReportXDB", Context.MODE_PRIVATE, null);
			String sql1 = "CREATE TABLE IF NOT EXISTS pages (pid VARCHAR,pageno INTEGER,pgtitle VARCHAR,date VARCHAR,ploc VARCHAR,comments TEXT,imgloc VARCHAR);";
			db.execSQL(sql1);
			db.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		Intent in = getIntent();
		// The id extra replaces the report_id that getData read from preferences.
		report_id = (String) in.getExtras().get("id");
		// Defaults to page 0 when the extra is absent.
		page_no = in.getIntExtra("pageno", 0);
		
		
		// Needs report_id and page_no already set.
		getFromDB();
		
		// If no row matched, these fields remain null and imgname stays "".
		ptitle.setText(pageTitle);
		ploc.setText(pageLoc);
		pdate.setText(pageDate);
		cmnts.setText(pageComments);
		
		// A stored "default" means the page has no photo of its own
		if (imgname.equalsIgnoreCase("Default")){
			photobox.setImageResource(R.drawable.scenary);
		}else{
		// Any other stored value is a file path, and the edit link is shown only when a real photo
		// is loaded.
		File f=new File(imgname);
		Bitmap bitmap=decodeFile(f);	
		photobox.setImageBitmap(bitmap);
		edit.setVisibility(View.VISIBLE);
		}

		pdate.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {

				DatePickerDailog dp = new DatePickerDailog(EditFindings.this, dateandtime, new DatePickerListner() {

					@Override
					public void OnDoneButton(Dialog datedialog, Calendar c) {

						datedialog.dismiss();
						// Only year, month and day are copied, so the time fields keep their
						// earlier values; the text is formatted as "MMM dd, yyyy".
						dateandtime.set(Calendar.YEAR, c.get(Calendar.YEAR));
						dateandtime.set(Calendar.MONTH, c.get(Calendar.MONTH));
						dateandtime.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
						((EditText) v).setText(new SimpleDateFormat("MMM dd, yyyy").format(c.getTime()));
					}

					@Override
					public void OnCancelButton(Dialog datedialog) {
						datedialog.dismiss();
					}
				});
				dp.show();
			}

		});

		photobox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String[] items = { "Take Photo", "Gallery" };

				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(EditFindings.this);
				alertBuilder.setTitle("Select Image");
				alertBuilder.setIcon(R.drawable.icon);
				alertBuilder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {

						// Choice 0 launches the camera and writes its output straight into the
						// app's image folder.
						if (item == 0) {

								try {
									File sdImageMainDirectory = new File(Environment.getExternalStorageDirectory().toString());
									if (!sdImageMainDirectory.exists()) {
										sdImageMainDirectory.mkdirs();
									}
									
									// Names have one-second resolution, so two captures within the
									// same second target the same file.
									SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		 							String date = sdf.format(new Date());
		 							String photoFile= path + "/" + "SiteReporter/"+"Images/"+ "Picture_"
											+ date + ".jpg";
		 							// Remember the previous image in case the camera is cancelled
		 							temppath=imgname;
									// imgname is set before launch because the code-0 result
									// handler reads the photo location from this field, not from
									// the returned Intent.
									imgname=path + "/" + "SiteReporter/"+"Images/"+ "Picture_"
											+ date + ".jpg";
									File outFile = new File(photoFile);
									
									try {

										// Creates an empty target file for EXTRA_OUTPUT; an
										// IOException is ignored and the camera is still started.
										outFile.createNewFile();

									} catch (IOException e1) {


									}

									Uri uri = Uri.fromFile(outFile);

									Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									takePicture.putExtra(MediaStore.EXTRA_OUTPUT, uri);

									startActivityForResult(takePicture, TAKE_PHOTO_CODE);
								} catch (ActivityNotFoundException e) {
									// With no camera app, the previous path is restored so the
									// page keeps its earlier photo.
									imgname=temppath;
									Toast.makeText(EditFindings.this, "No camera app is available", Toast.LENGTH_SHORT).show();
								} catch (Exception e) {

								}

						}
						if (item == 1) {

							// The gallery result comes back under request code 3 as a content URI,
							// which getPath turns into a file path.
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(Intent.createChooser(intent, "Select Picture"), 3);

						}

					}
				});
				AlertDialog ab = alertBuilder.create();
				ab.show();

			}
		});
		
		btnsave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The database is opened before validation and closed after either branch;
				// finish() does not end this method, so the close below still runs.
				db = openOrCreateDatabase("ReportXDB",Context.MODE_PRIVATE,null);
				if(nullCheck()){
					if(imgname.equals("")){
						// Lowercase "default" is matched case-insensitively in onCreate and shows
						// the placeholder.
						imagePath="default";
					}else{ imagePath=imgname; }
					// pid is bound and page_no is concatenated into the SQL; if no row matches,
					// the UPDATE changes nothing and the success toast still appears.
					db.execSQL("UPDATE pages set pgtitle=? , date=?,ploc=?,comments=?,imgloc=? where pid=? and pageno="+page_no+";",
							new Object[] { ptitle.getText().toString(), pdate.getText().toString(), ploc.getText().toString(), cmnts.getText().toString(), imagePath, report_id });
					Toast.makeText(EditFindings.this, "Page Saved Successfully", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					// RESULT_OK tells the calling activity that the page was saved.
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else{
					Toast.makeText(EditFindings.this, "Fill the required field", Toast.LENGTH_SHORT).show();
				}
				db.close();
			}
		});
		
		edit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String[] items = { "Edit Photo", "Remove" };

				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(EditFindings.this);
				alertBuilder.setTitle("Choose an option");
				alertBuilder.setIcon(R.drawable.icon);
				alertBuilder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {

						if (item == 0) {
							try {
								// The editor is offered only below SDK 21; from Lollipop on, only
								// a toast appears.
								if ((Build.VERSION.SDK_INT > 20)) {
									    
									Toast.makeText(EditFindings.this, "This Feature is not available in your phone",Toast.LENGTH_LONG).show();
									}
									else{

							            // The editor needs a path, and imgname is "" when no photo
							            // is set or after Remove; its result returns under code
							            // 19.
							            if(!imgname.equals("")){

											String[] tools = {"DRAWING", "TEXT" , "TILT_SHIFT", "CROP", "ADJUST", "ENHANCE", "BRIGHTNESS"};
											Intent intent = new Intent(EditFindings.this, FeatherActivity.class);
								            intent.setData(Uri.parse(imgname));
								            intent.putExtra("extra-api-key-secret", "YOUR_AVIARY_API_SECRET");
								            intent.putExtra("tools-list", tools);
								          
									      
									        startActivityForResult(intent,19);
									        
							            }else{
							            	Toast.makeText(EditFindings.this, "No Image is Selected For Editing\nFirst Select an image from gallery or take a photo",Toast.LENGTH_LONG).show();
							            }
								}
							} catch (Exception e) {

							}
						}
						
						// Remove shows the placeholder and clears imgname, so the next save stores
						// "default"; the file on disk is kept.
						if (item == 1) {
							try {
								Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.scenary);
								
				                photobox.setImageBitmap(bitmap);
				                imgname ="";
							} catch (Exception e) {
							} finally {
								// The edit link is hidden even if decoding the placeholder fails.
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

	
	/**
	 * Returns true only when the date is non-empty and the comments have at most 4 lines; title
	 * and location are not checked. For example, "a\nb\nc\nd\ne" splits into 5 parts and fails,
	 * while split drops trailing empty strings, so "a\n\n\n\n" counts as 1 line. Both errors can
	 * be set in one call.
	 */
	public boolean nullCheck(){ 
		String pdat=pdate.getText().toString();
		String comn=cmnts.getText().toString();
		boolean success = false;
			if(pdat.equals("")){
				pdate.setError("please input text");
			}
			String lines[]=comn.split("\\n");
			if(lines.length>4){
				cmnts.setError("Maximum 4 lines");
			}else{
				if(!pdat.equals("")){ 
					success=true; }
			}
			
			return success;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		  // The camera has already written the photo to imgname; the return skips the remaining
		  // branches.
		  if (requestCode == TAKE_PHOTO_CODE && resultCode == RESULT_OK) {
		     try{
			       Log.d("CameraDemo", "Pic saved");
			       File f=new File(imgname);
					Bitmap bitmap=decodeFile(f);
				photobox.setImageBitmap(bitmap);
				edit.setVisibility(View.VISIBLE); 
				return;
		     }catch(Exception e){
		    	 e.printStackTrace();
		     }
		  }
		 

		if (requestCode == 3 && resultCode == RESULT_OK) {
			try {
				// copyFile points imgname at the copy when it succeeds; when it fails, imgname
				// stays the gallery source path.
				imgname = getPath(data.getData());
				copyFile(imgname);
				// Waits one second before decoding the copied file.
				Thread.sleep(1000);
				File f=new File(imgname);
				Bitmap bitmap=decodeFile(f);
				photobox.setImageBitmap(bitmap);
				edit.setVisibility(View.VISIBLE);
				
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (requestCode == 4 && resultCode == RESULT_OK) {
			try {


				// Decodes at full size with the shared options, with no downsampling or EXIF
				// rotation.
				Bitmap bitmap = BitmapFactory.decodeFile(imgname , options );
				photobox.setImageBitmap(bitmap);
				edit.setVisibility(View.VISIBLE);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// On cancel, the empty file created before launch is deleted, the edit link is hidden, and
		// the earlier path is restored.
		if (requestCode == TAKE_PHOTO_CODE && resultCode == RESULT_CANCELED) {
			try {
				File dlt = new File(imgname);
				dlt.delete();
			} catch (Exception e) {

			} finally {
				edit.setVisibility(View.INVISIBLE);
			}
			imgname=temppath;
		}
		
		 // Result of the photo editor
		if (requestCode == 19 && resultCode == RESULT_OK) 
        {
			try{
	            // Get the Image from data
	
	            Uri mImageUri = data.getData();
	            // The editor returns a URI, which is resolved to a file path the same way as a
	            // gallery pick.
	            imgname =getPath(mImageUri);
	       	 	Bitmap bitmap = BitmapFactory.decodeFile(imgname , options );
					photobox.setImageBitmap(bitmap);
				edit.setVisibility(View.VISIBLE);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
	        }
	}
	
	/**
	 * Reads the DATA column of the first row. An empty cursor makes getString throw, a row without
	 * a path throws here, and the callers catch that.
	 */
	public String getPath(Uri uri) 
    {   
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery leaves closing the cursor to the Activity.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor
        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        if (cursor.isNull(column_index)) throw new IllegalArgumentException("No file path for " + uri);
        return cursor.getString(column_index);
    }
	
	private void getData() {
		SharedPreferences prefs = getSharedPreferences("ReportX", Context.MODE_PRIVATE);
		// The id read here is replaced in onCreate by the intent's id extra.
		report_id = prefs.getString("Report_id", null);

		path = prefs.getString("ExtPath", null);
	}
	
	public void onBackPressed() {
		// Finishes without saving or calling setResult, so the caller receives RESULT_CANCELED.
		finish();
	}
	
	
	/**
	 * Each matching row overwrites the fields, so the last row wins when pid and page number
	 * repeat. With no match, the fields keep their earlier values.
	 */
	public void getFromDB(){
		db = openOrCreateDatabase("ReportXDB",Context.MODE_PRIVATE,null);
		Cursor c = db.rawQuery("SELECT * FROM  pages where pid=? and pageno="+page_no, new String[] { String.valueOf(report_id) });
		int count = c.getCount();
		c.moveToFirst();
		

		for (int m = 0; m < count; m++) {
			pageTitle=c.getString(c.getColumnIndex("pgtitle"));
			pageDate=c.getString(c.getColumnIndex("date"));
			pageLoc=c.getString(c.getColumnIndex("ploc"));
			pageComments=c.getString(c.getColumnIndex("comments"));
			imgname=c.getString(c.getColumnIndex("imgloc"));
			
			c.moveToNext();
		}
		
		c.close();
		db.close();
	}
	
	/**
	 * Copies the file into the app's image folder under a timestamped name. On success imgname is
	 * set to the copy. Any failure is printed and imgname is left unchanged.
	 */
	public void copyFile(String sources) {
		File sdImageMainDirectory = new File(Environment.getExternalStorageDirectory().toString());
		if (!sdImageMainDirectory.exists()) {
			sdImageMainDirectory.mkdirs();
		}
        FileChannel source = null;
        FileChannel destination = null;
        try {
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String date = sdf.format(new Date());
            String destination1 = path+ "/SiteReporter/Images" + "/Picture_" + date + ".jpg";
            File soursce = new File(sources);
            File desti = new File(destination1);
            if(!desti.exists())
            {
            	desti.createNewFile();
            }
            source = new FileInputStream(soursce).getChannel();
            destination = new FileOutputStream(desti).getChannel();
            // transferFrom copies source.size() bytes starting at position 0 of the destination.
            destination.transferFrom(source, 0, source.size());
            imgname = destination1;
        } catch (Exception e) {
        	System.out.println("Error=@Findings.java=====================" +e);
        }
        finally{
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
	
	
	 //decodes image and scales it to reduce memory consumption
	 private Bitmap decodeFile(File f){
	     Bitmap b = null;
	     try {
	             //Decode image size
	             BitmapFactory.Options o = new BitmapFactory.Options();
	             // The first pass reads only the dimensions, so no pixel memory is allocated.
	             o.inJustDecodeBounds = true;

	             FileInputStream fis = new FileInputStream(f);
	             BitmapFactory.decodeStream(fis, null, o);
	             fis.close();

	             int scale = 1;
	             if (o.outHeight > IMAGE_MAX_SIZE ||
	                     o.outWidth > IMAGE_MAX_SIZE) {
	                 // The sample size is a power of two chosen by rounding log2(longest side /
	                 // 1250). For example, 4000x3000 gives log2(3.2) ≈ 1.68, which rounds to 2, so
	                 // scale is 4 and the result is 1000x750. A 3000-pixel side gives log2(2.4) ≈
	                 // 1.26, which rounds to 1, so scale is 2 and the result is 1500, still above
	                 // the limit.
	                 scale = (int) Math.pow(2,  (int) Math.round(  Math.log(IMAGE_MAX_SIZE / 
	                            (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	             }

	             //Decode with inSampleSize
	             BitmapFactory.Options o2 = new BitmapFactory.Options();
	             o2.inSampleSize = scale;
	             FileInputStream fis2 = new FileInputStream(f);
	             b = BitmapFactory.decodeStream(fis2, null, o2);
	             fis2.close();
	             
	             Matrix mat = new Matrix();
	            	// The rotation is read from imgname rather than f; callers pass File(imgname),
	            	// so both refer to the same file. If createBitmap fails, the unrotated decode
	            	// is returned, while an earlier failure returns null.
	            	mat.postRotate(getCameraPhotoOrientation(this, imgname));
					b=Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mat, true);

	     } catch (Exception e) {
	     }
	     return b;
	 }
	 
	 
	 /**
	  * Maps EXIF orientation to clockwise degrees of 90, 180 or 270. Every other value, including
	  * flipped orientations, a missing tag or a read failure, gives 0.
	  */
	 public static int getCameraPhotoOrientation(Context context,String imagePath){
		    int rotate = 0;
		    try{
		    	
		        File imageFile = new File(imagePath);
		         ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());                
		        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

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

		       

		    }catch (Exception e) {
		        e.printStackTrace();
		    }
		    return rotate;
		}

	
}

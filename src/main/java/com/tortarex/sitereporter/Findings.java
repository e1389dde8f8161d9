/*
 * Collects one page of a site report (title, date, location, up to four lines of comments and an
 * optional photo) and saves it as a row through DataHandle.insert_pages under the report id read
 * from the "ReportX" preferences. Next saves and reopens this same activity for the following
 * page, while End saves and opens Summary. The field imgname holds the current image path and is
 * shared by the photo dialog, the edit dialog, the result handler and copyFile. An empty imgname
 * means no image, and the page is then stored with the path "default". Photos come from the
 * camera, the gallery or the editor, and camera and gallery images are downsampled and turned
 * upright before display.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
public class Findings extends Activity {
	String location,date;
	EditText pdate,ploc,ptitle,cmnts;
	TextView pagcnt,edit;
	Button btnnext,btnend;
	DataHandle db;
	Calendar dateandtime;
	/**
	 * Only TAKE_PHOTO_CODE is given a value, and it is 0. The result codes used below are 0 for
	 * the camera, 3 for the gallery and 19 for the editor.
	 */
	int cnt,rowcount,TAKE_PHOTO_CODE = 0;
	ImageView photobox,cams;
	BitmapFactory.Options options;
	private String report_id,report_title,path;
	private String imagePath;
	/**
	 * Upper bound in pixels for the longer side that decodeFile aims for when it picks a
	 * power-of-two sample size.
	 */
	private static final int IMAGE_MAX_SIZE = 1250;
	
	/**
	 * An empty imgname is the "no image" state that the save handlers and the edit dialog test
	 * for. temppath holds the earlier value only while a camera capture is pending.
	 */
	public String imgname ="", temppath ="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findings);
		
		initialise();
		Intent in = getIntent();
		// Count carries the previous page number as a string, so NewProject's "0" becomes Page 1
		// here. A non-numeric value makes parseInt throw.
		String counts = (String) in.getExtras().get("Count");
		location = in.getExtras().getString("Location");
		date = in.getExtras().getString("Date");
		cnt = Integer.parseInt(counts);
		cnt = cnt+1;
		pagcnt.setText("Page "+cnt);
		ploc.setText(location);
		pdate.setText(date);
		
		btnnext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(nullCheck())
				{
					// Pages without an image are stored with the marker "default", not an empty
					// path.
					if(imgname.equals("")){
						imagePath = "default";
					}
					else
					imagePath = imgname;
					db.insert_pages(report_id, cnt, ptitle.getText().toString(), pdate.getText().toString(), ploc.getText().toString(), cmnts.getText().toString(), imagePath);
			    	// Relaunching with cnt as Count makes the next instance number itself cnt+1.
			    	// Location and date are the values this activity received, not any edits made
			    	// on this page.
			    	Intent newInt = new Intent(Findings.this, Findings.class);
			    	newInt.putExtra("Count", String.valueOf(cnt));
			    	newInt.putExtra("Location", location);
			    	newInt.putExtra("Date", date);					
					startActivity(newInt);
					finish();
				}else
				{
					Toast.makeText(Findings.this, "Fill the required field",Toast.LENGTH_SHORT).show();
				}
				
				
			}
		});
		
		
		pdate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				DatePickerDailog dp = new DatePickerDailog(Findings.this, dateandtime, new DatePickerListner() {
					
					@Override
					public void OnDoneButton(Dialog datedialog, Calendar c) {
						datedialog.dismiss();
						// Copying the picked day into dateandtime makes the next picker open on
						// the last chosen date. The text uses an abbreviated month, two-digit day
						// and four-digit year.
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
				
				          final CharSequence[] items = {"Take Photo","Gallery"};
				          AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Findings.this);
				          alertBuilder.setTitle("Select Image");
				          alertBuilder.setIcon(R.drawable.icon);
					      alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
					          @Override
					          public void onClick(DialogInterface dialog, int item) {
					              if (item == 0) {
					            
					            	  try{					            		  
					   					// This only ensures the storage root exists. The photo
					   					// itself goes under the ExtPath preference value plus
					   					// /SiteReporter/Images.
					   					File folder= new File(Environment.getExternalStorageDirectory().toString());
					   			         if (!folder.exists()) {
					   			        	folder.mkdirs();
					   			        }
					   	
					   					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					   					String date = dateFormat.format(new Date());
					   					String photoFile = path+"/SiteReporter/Images/" + "Picture_" + date + ".jpg";
					   					// Keeps the previous image so a cancelled capture can restore it.
					   					temppath = imgname;
					   					imgname = path+"/SiteReporter/Images/" + "Picture_" + date + ".jpg";
					   					File pictureFile = new File(photoFile);
					   					try {
					   						// The empty file is created first so the camera can
					   						// write into its URI. Any IOException is ignored.
					   						pictureFile.createNewFile();
					   					}
					   					catch (IOException e) {	
					   					}
					   					Uri outputFileUri = Uri.fromFile(pictureFile); 
					   					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					   					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri); 	
					   					startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);						            		  
					            	  }catch(ActivityNotFoundException e){
					            		  // When no camera app exists, imgname goes back to the
					            		  // previous image, so the shown photo and the saved path
					            		  // stay in step.
					            		  imgname = temppath;
					            		  Toast.makeText(Findings.this, "No camera app is available", Toast.LENGTH_SHORT).show();
					            	  }catch(Exception e){}             	
					              }
					              if (item == 1) {					          
					            	  Intent pickIntent = new Intent();
					            	  pickIntent.setType("image/*");
					            	  pickIntent.setAction(Intent.ACTION_GET_CONTENT);					
					            	  // The chooser result arrives in onActivityResult under code
					            	  // 3.
					            	  startActivityForResult(Intent.createChooser(pickIntent, "Select Picture"),3);
					              }
					              
					          }
					      });
					   
					      final AlertDialog ab = alertBuilder.create();	
					ab.show();
				

				
			}
		});
		
		btnend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same save as Next, but ends the report: Summary gets the title and id from
				// preferences together with the date this page was opened with.
				if(nullCheck())
				{
					if(imgname.equals("")){
						imagePath = "default";
					}
					else
					imagePath = imgname;
					db.insert_pages(report_id, cnt, ptitle.getText().toString(), pdate.getText().toString(), ploc.getText().toString(), cmnts.getText().toString(), imagePath);
					Intent newInt = new Intent(Findings.this, Summary.class);
					newInt.putExtra("Title",report_title);
					newInt.putExtra("Id",report_id);
					newInt.putExtra("Date", date);
					startActivity(newInt);
					finish();
					Toast.makeText(Findings.this, "Page Saved Successfully",Toast.LENGTH_SHORT).show();
				}else
				{
					Toast.makeText(Findings.this, "Fill the required field",Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		edit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final CharSequence[] items = {"Edit Photo","Remove"};
		          final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Findings.this);
		          alertBuilder.setTitle("Choose an option");		          
		          alertBuilder.setIcon(R.drawable.icon);
		          
			      alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
			          @Override
			          public void onClick(DialogInterface dialog, int item) {  
			        	  if (item == 0) {
			        		  try{
			        			  // The editor is offered only on API level 20 or lower. Newer
			        			  // devices get a message instead.
			        			  if(Build.VERSION.SDK_INT>20)
			        			  {
			        				  Toast.makeText(Findings.this, "This Feature is not available in your phone", Toast.LENGTH_LONG).show(); 
			        			  }else
			        			  {
				        			  if(!imgname.equals("")){
				        				    String[] message = new String[]{"DRAWING",
				        				    		"TEXT",
				        				    		"TILT_SHIFT",
				        				    		"CROP",
				        				    		"ADJUST",
				        				    		"ENHANCE",
				        				    		"BRIGHTNESS"};
				        					Intent newIntent = new Intent(Findings.this, FeatherActivity.class);
				        					// imgname is a plain file path parsed as a URI. The
				        					// edited image comes back under request code 19.
				        					newIntent.setData(Uri.parse(imgname));
				        					newIntent.putExtra("extra-api-key-secret", "YOUR_API_KEY_SECRET");
				        					newIntent.putExtra("tools-list", message);
				        					startActivityForResult(newIntent, 19);
				        			  }else
				        			  {
				        				  Toast.makeText(Findings.this, "No Image is Selected For Editing\nFirst Select an image from gallery or take a photo",Toast.LENGTH_LONG).show(); 
				        			  }
				        				    
			        			  }
					        	  }catch(Exception e){}
			        	  }
			        	  if (item == 1) {			        		  
			        		  try{
			        			  // Removing puts back the placeholder drawable and empties
			        			  // imgname, so a later save stores "default". The finally block
			        			  // hides the edit link even if decoding the placeholder fails.
			        			  Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.scenary);
				        		  photobox.setImageBitmap(bitmap);
				        		  imgname = "";
			        		  }catch(Exception e){}finally{
			        			  edit.setVisibility(View.INVISIBLE);
			        		  }
			        		  
			        	  }
			              
			          }
			      });
			   
			      final AlertDialog ab = alertBuilder.create();
			ab.show();
			}
		});
		
	}

	private void initialise()
	{
		btnnext = (Button) findViewById(R.id.btnnext);
		btnend = (Button)findViewById(R.id.btnend);
		photobox = (ImageView)findViewById(R.id.photo);
		cams = (ImageView)findViewById(R.id.edisd);
		edit = (TextView)findViewById(R.id.editss);
		dateandtime = Calendar.getInstance(Locale.US);
		pdate = (EditText) findViewById(R.id.pdates);
		ploc = (EditText) findViewById(R.id.pploc);
		ptitle = (EditText) findViewById(R.id.ptitle);
		cmnts = (EditText) findViewById(R.id.notes);
		options = new BitmapFactory.Options();
		// With inScaled off, the code-4 and code-19 results are decoded at their stored pixel size
		// without density scaling.
		options.inScaled=false;
		pagcnt = (TextView) findViewById(R.id.pageno);
		db = new DataHandle(Findings.this);
		// Loads report_id, report_title and path, which the save buttons and photo naming depend
		// on.
		getData();
	}
	
	/**
	 * Returns true only when the date is non-empty and the comments have at most four lines. Both
	 * faults can be flagged on the same call.
	 */
	public boolean nullCheck()
	{		
		boolean success = false;
		String pdat = pdate.getText().toString();		
		String comn = cmnts.getText().toString();		
		
			
		if (pdat.equals("")) {
			pdate.setError("please input text");
		}
		
		// split drops trailing empty strings, so trailing newlines are not counted, and empty
		// comments give one line. For example, "a\nb\nc\nd\ne" gives five lines and fails.
		String[] lines=comn.split("\\n");
		rowcount = lines.length;
		if(rowcount > 4)
		{
			cmnts.setError("Maximum 4 lines");
		}else{
			if(!pdat.equals(""))
			{
				success =true;
			}
		}
		return success;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // On success imgname already names the file the camera wrote. The return statement keeps
	    // the later branches, including the cancel branch, from running.
	    if (requestCode == TAKE_PHOTO_CODE && resultCode == Activity.RESULT_OK){
	    	try{
	    		File f=new File(imgname);	    		 
	            Bitmap bitmap = decodeFile(f);
	    		photobox.setImageBitmap(bitmap);
	    		edit.setVisibility(View.VISIBLE);
	    		return;
	  		}catch(Exception e){e.printStackTrace();}
	    }
	    
	    // image picked from the gallery
	    if(requestCode == 3 && resultCode == RESULT_OK)
	    {	    	
	    	try
	    	{   	
	    			Uri mImageUri = data.getData();
	    			// copyFile copies the picked image into the app's Images folder and points
	    			// imgname at the copy. If the copy fails, imgname keeps the gallery path.
	    			imgname=getPath(mImageUri);
	    			copyFile(imgname);	    			
	    			Thread.sleep(1000);
	    			File f=new File(imgname);	    		 
		            Bitmap bitmap = decodeFile(f);
		    		photobox.setImageBitmap(bitmap);
		    		edit.setVisibility(View.VISIBLE);
		    		return;
		       
	    	}catch (Exception e) {e.printStackTrace();}
	    }
	    
	    if(requestCode == 4 && resultCode == RESULT_OK)
	    {
	    	try{
	    		Bitmap bitmap = BitmapFactory.decodeFile(imgname, options);	    		
	    		photobox.setImageBitmap(bitmap);
	    		edit.setVisibility(View.VISIBLE);
	    		return;
	    	}
	    	catch (Exception e) {
				e.printStackTrace();
			}
	    }
	    
	    // camera cancelled: drop the empty file created for the photo and restore the earlier image
	    if (requestCode == TAKE_PHOTO_CODE && resultCode == Activity.RESULT_CANCELED){
	    	try{	    		
	    		File dlt = new File(imgname);
	    		dlt.delete();
	    		edit.setVisibility(View.INVISIBLE);
	    	}catch(Exception e){}
	    	imgname=temppath;
		}
	    
	 // image returned by the photo editor
	 if(requestCode == 19 && resultCode == RESULT_OK)
	 {
		 try{
		 			// The editor's output path is resolved through the media store. It is decoded
		 			// with the plain options, so no downsampling or rotation is applied.
		 			Uri mImageUri = data.getData();
			    	imgname=getPath(mImageUri);			    	 
			    	Bitmap bitmap = BitmapFactory.decodeFile(imgname, options);
				    photobox.setImageBitmap(bitmap);	
				    
			    	edit.setVisibility(View.VISIBLE);
		 }catch(Exception e){e.printStackTrace();}
	 }
	}

    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        // Returns the DATA column of the first row. An empty result makes getString throw, and a
        // row without a path throws here, which the callers catch.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        // Asks the media store for the file-path column of the given URI.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        if (cursor.isNull(column_index)) throw new IllegalArgumentException("No file path for " + uri);
        return cursor.getString(column_index);
    }
    
    private void getData() {
    	// These keys live in the same "ReportX" file that NewProject writes. A missing key gives
    	// null.
    	SharedPreferences prefs = getSharedPreferences("ReportX", MODE_PRIVATE);
    	report_id= prefs.getString("Report_id", null);
    	report_title= prefs.getString("Report_title", null);
    	path=prefs.getString("ExtPath", null);
    }
    
    @Override
    public void onBackPressed() {
    	// Back asks before leaving. Yes opens User_Main and finishes without saving the current
    	// page.
    	AlertDialog.Builder al = new AlertDialog.Builder(this);
		al.setTitle("Site Reporter");
		al.setMessage("Do you want to Close this report?");
		al.setIcon(R.drawable.icon);	

		al.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Findings.this, User_Main.class);
						startActivity(intent);
						finish();					
					}
				});
		al.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog dg = al.create();
		dg.show();
	
	}
    
    public void copyFile(String sources) {
    	File folder= new File(Environment.getExternalStorageDirectory().toString());
        if (!folder.exists()) {
       	 folder.mkdirs();
       }
    	
        FileChannel source = null;
        FileChannel destination = null;
        
        try {
        
 // for saving directly in to external storage

 			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
 			String date = dateFormat.format(new Date());
 			// Gives the copy a fresh timestamped name in the app's Images folder, so the gallery
 			// original is never overwritten.
 			String paths = path+"/SiteReporter/Images/" + "Picture_" + date + ".jpg";
 			
            File sourceFile = new File(sources);
            File destFile = new File(paths);
            
            if (!destFile.exists()) {
               destFile.createNewFile();
            }
            
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // Copies source.size() bytes starting at offset 0. imgname moves to the copy only
            // after the transfer finishes, and any error leaves it on the source path.
            destination.transferFrom(source, 0, source.size());
            imgname=paths;
        } catch (Exception e) {} 
        finally {
            // Each channel is closed separately, so a failure closing the source still lets the
            // destination close.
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
    /**
     * Decodes in two passes. The first pass reads only the bounds, and the second decodes with a
     * power-of-two inSampleSize. The result is then rotated by the EXIF orientation of imgname.
     * Any failure returns null or the unrotated bitmap.
     */
    private Bitmap decodeFile(File f){
        Bitmap b = null;
        try {
        	try{
	            //Decode image size
	            BitmapFactory.Options o = new BitmapFactory.Options();
	            o.inJustDecodeBounds = true;
	
	            FileInputStream fis = new FileInputStream(f);
	            BitmapFactory.decodeStream(fis, null, o);
	            fis.close();
	            
	            int scale = 1;
	            if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
	                // For a 4000×3000 photo: 1250/4000 = 0.3125, log(0.3125)/log(0.5) ≈ 1.68,
	                // which rounds to 2, so scale is 4 and the decoded size is 1000×750. Images
	                // whose sides are all at most 1250 keep scale 1.
	                scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
	                   (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	            }
	
	            //Decode with inSampleSize
	            BitmapFactory.Options o2 = new BitmapFactory.Options();
	            o2.inSampleSize = scale;
	            FileInputStream fis2 = new FileInputStream(f);
	            b = BitmapFactory.decodeStream(fis2, null, o2);
	            fis2.close();
	            
	            Matrix matrix = new Matrix();
	        	matrix.postRotate(getCameraPhotoOrientation(this, imgname));
	            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        		}catch(Exception e){}
        } catch (Exception e) {        	
        }
        return b;
    }
    
    /**
     * Turns the EXIF orientation tag into clockwise degrees. Normal, flipped, missing or
     * unreadable tags all give 0.
     */
    public static int getCameraPhotoOrientation(Context context,String imagePath){
        int rotate = 0;
        try {
        	File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, 
                    ExifInterface.ORIENTATION_NORMAL);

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

/*
 * Home screen of the app. On creation it records the external storage root under ExtPath in the
 * ReportX preferences and makes sure the SiteReporter Images and Pdf folders exist beneath that
 * root. Its four buttons open the new-project, report-list, contact and about screens. Analytics
 * tracking starts in onStart and stops in onStop.
 */
package com.tortarex.sitereporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;

public class User_Main extends Activity {
	Button startcam,sendmail,contact,about;
	Animation an1,an2;
	int TAKE_PHOTO_CODE = 0;
	public static int count=0;
	SQLiteDatabase db;
	static ArrayList<String> msg = new ArrayList<String>();
	static String filename,note;
	AlertDialog dialog;
	String path="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user__main);


		try{
			// Root of external storage; both app folders are created under it.
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			storeData(path); //remember the storage root for other screens
			File newdir = new File(path+"/SiteReporter/Images");
			// mkdirs also creates the SiteReporter parent folder. Any failure in this block is
			// only logged, and the buttons are still set up.
			if(!newdir.exists()){
				newdir.mkdirs();
			}
			 newdir = new File(path+"/SiteReporter/Pdf");
			if(!newdir.exists()){
				newdir.mkdirs();
			}
		}catch(Exception e)
		{e.printStackTrace();
		}
		 startcam=(Button)findViewById(R.id.startcam);
		 sendmail=(Button)findViewById(R.id.sendmail);
		 contact=(Button)findViewById(R.id.contactus);
		 about=(Button)findViewById(R.id.aboutus);

		contact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			Intent intents=new  Intent(User_Main.this, contactus.class);
			 startActivity(intents);			
				}

		});

		// Starting a new project or opening the report list finishes this screen, so Back from
		// those screens does not return here. The contact and about screens open on top of it
		// instead.
		startcam.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent newpjct = new Intent(User_Main.this,NewProject.class);
				startActivity(newpjct);
				finish();
			}
			
		});
		
			about.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Intent aboutIntent=new  Intent(User_Main.this, Aboutus.class);
					startActivity(aboutIntent);
				}

			});
			
		sendmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sends=new  Intent(User_Main.this,GeneralTab.class);
				startActivity(sends);
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Confirms before finishing; No only dismisses the dialog.
	 */
	public void onBackPressed() {
		  AlertDialog.Builder al=new AlertDialog.Builder(this);
		  al.setTitle("Site Reporter");
		  al.setMessage("Do you want to exit?");
		  al.setIcon(R.drawable.icon);
		  al.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog,int which) {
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
	 * Saves the path under ExtPath in the ReportX preferences, the same file and key Summary
	 * reads; commit writes the value before returning.
	 */
	private void storeData(String paths) {

		SharedPreferences prefs = getSharedPreferences("ReportX", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("ExtPath",paths);
		edit.commit();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so each period the screen is visible is reported.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	
}

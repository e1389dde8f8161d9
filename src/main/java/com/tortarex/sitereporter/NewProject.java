/*
 * Starts a new report from a title, a date filled in with today's date, a location and an
 * inspector field. When Next passes validation, it assigns a report id of the form "Report"+n from
 * a running count kept in the "ReportX" preferences. It then inserts the report through
 * DataHandle.new_report and opens Findings for page one with the location and date.
 */
package com.tortarex.sitereporter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tortarex.sitereporter.DatePickerDailog.DatePickerListner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class NewProject extends Activity {
	
	Button next;
	EditText ptitle,pdate,ploc,pinspc;
	DataHandle db;
	private static final String SHARED_NAME = "ReportX";
	Calendar dateandtime;
	/**
	 * Refreshed by getData. "N//A" is the value used when no report id has been stored yet.
	 */
	private String report_id="";
	private int ids;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newproject);
		
		initialise();
		
		next.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(nullCheck())
				{
					// The first report gets count 1 and id "Report1". After that the stored count
					// goes up by one; for example, a count of 3 gives "Report4".
					if(report_id.equals("N//A")){
						storeData(1, "Report1", ptitle.getText().toString());
					}
					else{
						ids = ids+1;
					storeData(ids, "Report"+ids, ptitle.getText().toString());
					}
					// Reads back the values just stored, so report_id holds the new id before the
					// insert.
					getData();
										
					db.new_report(report_id, ptitle.getText().toString(), pdate.getText().toString(), ploc.getText().toString(), pinspc.getText().toString());
									
					Intent newInt = new Intent(NewProject.this, Findings.class);
					// A Count of "0" makes Findings show Page 1.
					newInt.putExtra("Count", "0");
					newInt.putExtra("Location",ploc.getText().toString());
					newInt.putExtra("Date",pdate.getText().toString());
					
					startActivity(newInt);
					finish();
				}else
				{
					Toast.makeText(NewProject.this, "Fill the required field",Toast.LENGTH_SHORT).show();
				}
							
			}
		});
		
		
		pdate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				DatePickerDailog dp = new DatePickerDailog(NewProject.this, dateandtime, new DatePickerListner() {
					
					@Override
					public void OnDoneButton(Dialog datedialog, Calendar c) {
						datedialog.dismiss();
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
		
	}
	
	private void initialise()
	{
		dateandtime = Calendar.getInstance(Locale.US);
		next = (Button)findViewById(R.id.imageView6);
		ptitle = (EditText)findViewById(R.id.ptitle);
		pdate = (EditText)findViewById(R.id.pdate);
		ploc = (EditText)findViewById(R.id.ploc);
		pinspc = (EditText)findViewById(R.id.pinspct);
		db = new DataHandle(NewProject.this);
		Date today = new Date();
		// Uses the same format the date picker writes, so both paths produce matching date text.
		pdate.setText(new SimpleDateFormat("MMM dd, yyyy").format(today));
		getData();
	}
	
	/**
	 * Both fields are trimmed, so text of only spaces fails. Each empty field gets its own error
	 * mark.
	 */
	public boolean nullCheck()
	{		
		boolean success = false;
		String ptit = ptitle.getText().toString();
		String pdat = pdate.getText().toString();		
				
		ptit = ptit.trim();
		pdat = pdat.trim();
		
		
		if (ptit.equals("")) {
			ptitle.setError("please input text");
		}if (pdat.equals("")) {
			pdate.setError("please input text");
		}
		
		if(!ptit.equals(""))
		{			
			if(!pdat.equals(""))
			{
				success =true;
			}
		}
		return success;
	}
	
	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}
	
	private void storeData(int cnt, String id, String title) {
    	SharedPreferences prefs = getSharedPreferences(SHARED_NAME,MODE_PRIVATE);
    	SharedPreferences.Editor edit = prefs.edit();
    	edit.putInt("Report_Count", cnt);
    	edit.putString("Report_id", id);
    	edit.putString("Report_title", title);
    	// commit writes synchronously, so the getData call that follows in the click handler sees
    	// the new count and id.
    	edit.commit();
    }
	
	private void getData() {
    	SharedPreferences prefs = getSharedPreferences(SHARED_NAME, MODE_PRIVATE);
    	ids = prefs.getInt("Report_Count", 0);
    	report_id= prefs.getString("Report_id", "N//A");
    }
	@Override
    public void onBackPressed() {
   
		// Leaves at once for User_Main with no confirmation. Nothing is saved unless Next was
		// pressed.
		Intent newInt = new Intent(NewProject.this, User_Main.class);
		startActivity(newInt);
		finish();
  
  }
}

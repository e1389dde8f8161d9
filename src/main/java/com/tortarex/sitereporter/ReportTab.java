/*
 * Lists every saved report from the report table of ReportXDB and opens Summary for the report
 * that is tapped. getFromDB fills three parallel arrays with the pid, ptitle and date columns, and
 * both the adapter and the click listener read those arrays by list position.
 */
package com.tortarex.sitereporter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ReportTab extends Fragment {

	/**
	 * Set in onCreateView before getFromDB runs, because getFromDB uses it to open the database.
	 */
	private Activity context;
	SQLiteDatabase db;
	ListView lv1;
	/**
	 * Parallel arrays: index i of each one holds a value from the same report row.
	 */
	String[] pid,title,dates;
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.repotmain, container, false); 
		lv1=(ListView) v.findViewById(R.id.reportlist);
		context = getActivity();

		getFromDB();

		// With no rows, the list shows the layout's android.R.id.empty view instead.
		if(pid.length<1)
		{
			lv1.setEmptyView(v.findViewById(android.R.id.empty));
		}
		lv1.setAdapter(new ImageAdapter(context, pid,title,dates));

		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{ 

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent newInt = new Intent(context,Summary.class);
				newInt.putExtra("Title", title[position]);
				newInt.putExtra("Id", pid[position]);
				newInt.putExtra("Date", dates[position]);
				startActivity(newInt);
				// The hosting activity is finished after Summary is launched, so going back does
				// not return to this list.
				context.finish();
			}

		});


		return v;
	}

	public void getFromDB()
	{
		try
		{
			db=context.openOrCreateDatabase("ReportXDB", Context.MODE_PRIVATE, null);
			// Creates the table on first run, so the select below finds it and returns zero rows
			// on an empty database.
			db.execSQL("CREATE TABLE IF NOT EXISTS report (pid VARCHAR,ptitle VARCHAR,date VARCHAR,ploc VARCHAR,pinspc VARCHAR);");
			Cursor c=db.rawQuery("SELECT * FROM  report", null);
			int rows=c.getCount();
			pid=new String[rows];
			title=new String[rows];
			dates=new String[rows];
			// The cursor moves to the first row before the loop and forward at the end of each
			// pass; with zero rows the loop does not run.
			c.moveToFirst();
			for(int i=0;i<rows;i++)
			{

				pid[i]=c.getString(c.getColumnIndex("pid"));
				title[i]=c.getString(c.getColumnIndex("ptitle"));
				dates[i]=c.getString(c.getColumnIndex("date"));
				c.moveToNext();
			}
			c.close();
			db.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	public class ImageAdapter extends BaseAdapter {

		
		String[] pd,pt,pdt;
		Context MyContext;
		/**
		 * The arrays are stored by reference, so the adapter reads the same arrays that getFromDB
		 * filled.
		 */
		public ImageAdapter(Activity activity,String[] p_id,String[] p_title,String[] p_dates)
		{
			pd=p_id;
			pt=p_title;
			pdt=p_dates; 
		}
		@Override
		public int getCount() {
			return pd.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View MView=convertView;
			// Reuses a recycled row view when the list supplies one, so only new rows are
			// inflated.
			if(convertView==null)
			{
				LayoutInflater inflater = context.getLayoutInflater();
				MView=inflater.inflate(R.layout.reportlist, null);
			}
			TextView title1=(TextView) MView.findViewById(R.id.title1);
			title1.setText(pt[position]);
			title1.setTextColor(Color.BLACK);
			TextView date1=(TextView) MView.findViewById(R.id.pdate1);
			date1.setText(pdt[position]);
			date1.setTextColor(Color.BLACK);
			return MView;
		}

	}


}

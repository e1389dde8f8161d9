/*
 * Lists the files in the SiteReporter/Pdf folder under the ExtPath preference. Tapping a file
 * opens it with ACTION_VIEW. A long press stores the position and offers to send the file by mail
 * or delete it. After a delete, f is cleared, rebuilt from disk and handed to a new adapter. f
 * holds plain file names, and notes maps a name to the second line of text shown in each row.
 */
package com.tortarex.sitereporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SendTab extends Fragment {

	private Activity context;
	SQLiteDatabase db;
	ListView lv1;
	File[] listFile;
	/**
	 * File names in the order listFiles returns them; list positions index into this list.
	 */
	ArrayList<String> f = new ArrayList<String>();
	/**
	 * Maps a file name to the text shown under it; it is cleared on delete.
	 */
	HashMap<String, String> notes = new HashMap<String, String>();
	String path;
	/**
	 * The long-pressed position, stored so the dialog callback, which runs later, knows which file
	 * to act on.
	 */
	int position;
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.send_main, container, false); 
		lv1=(ListView) v.findViewById(R.id.list);
		context = getActivity();

		// getData runs first because getFromSdcard builds its folder path from path.
		getData();
		getFromSdcard();

		if(f.size()<1)
		{
			lv1.setEmptyView(v.findViewById(android.R.id.empty));
		}
		lv1.setAdapter(new ImageAdapter(context, f,notes));

		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				File file = new File(path + "/SiteReporter/Pdf/" +f.get(position));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/*");
				// The viewer activity is not kept in the back stack once the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);

			}
		});

		lv1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				SendTab.this.position=position;
				final String[] items ={"Send Mail", "Delete"};
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
				alertBuilder.setTitle("Site Reporter");
				alertBuilder.setIcon(R.drawable.icon);
				alertBuilder.setItems(items,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// The item index follows items: 0 is "Send Mail" and 1 is "Delete".
						if(item==1)
						{
							try
							{
								File file = new File(path + "/SiteReporter/Pdf/"+f.get(SendTab.this.position));

								file.delete();
								f.clear();

								notes.clear();

								getFromSdcard();
								lv1.setAdapter(null);

								lv1.setAdapter(new ImageAdapter(context, f,notes));


							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
						if(item==0)
						{
							try
							{
								File file = new File(path + "/SiteReporter/Pdf/"+f.get(SendTab.this.position));
								Intent send = new Intent(android.content.Intent.ACTION_SEND);
								send.setType("application/pdf");

								send.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {""});//Recipients addressArray
								send.putExtra(Intent.EXTRA_SUBJECT, "Site Report Document");
								send.putExtra(Intent.EXTRA_CC, new String[] { "" });//Recipients addressArray
								send.putExtra(android.content.Intent.EXTRA_TEXT, "Hi ");//Body

								// Attaches the PDF as a file URI; createChooser lets the user pick
								// which app sends it.
								send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
								startActivity(Intent.createChooser(send, "Site Reporter Mail Chooser"));
							}

							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}

					}

				});

				AlertDialog ab = alertBuilder.create();
				ab.show();

				// Returning true consumes the long press, so it is not also handled as a click.
				return true;
			}
		});
		return v;
	}

	/**
	 * Appends names to f without clearing it first; if the folder does not exist, f is left
	 * unchanged.
	 */
	public void getFromSdcard()
	{
		File f1 = new File(path + "/SiteReporter/Pdf");
		if (f1.isDirectory())
		{
			listFile = f1.listFiles();

			for (int i = 0; i < listFile.length; i++) 
			{
				f.add(listFile[i].getName());
				System.out.println(listFile[i].getName());
			}
		}

	}

	private void getData() 
	{
		 SharedPreferences lprefs = context.getSharedPreferences("ReportX", Context.MODE_PRIVATE);
		  // Null when the key is absent.
		  path = lprefs.getString("ExtPath", null);
	}
	public class ImageAdapter extends BaseAdapter {

		Context MyContext;
		private ArrayList<String> data;
		private HashMap<String, String> notes;

		public ImageAdapter(Activity activity,ArrayList<String> d,HashMap<String, String> notess)
		{
			data=d;
			notes=notess;
		}
		@Override
		public int getCount() {

			return data.size();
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
			if(convertView==null)
			{
				LayoutInflater inflater = context.getLayoutInflater();
				MView=inflater.inflate(R.layout.send_list, null);
			}
			TextView title1=(TextView) MView.findViewById(R.id.name1);
			title1.setText(data.get(position));
			title1.setTextColor(Color.BLACK);
			TextView date1=(TextView) MView.findViewById(R.id.notes);
			// Shows the notes entry for this file name; when there is no entry, get returns null
			// and the TextView shows empty text.
			date1.setText(notes.get(data.get(position)));
			date1.setTextColor(Color.BLACK);
			return MView;
		}

	}


}

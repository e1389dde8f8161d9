/*
 * Opens the app-private SQLite database "ReportXDB", creates the report and pages tables when the
 * object is built, and appends rows to either table. Each method reopens the database through the
 * stored Context and closes it in its finally block, so the db field holds an open handle only
 * during a call. Values are bound positionally in table column order.
 */
package com.tortarex.sitereporter;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

public class DataHandle {
	private String DBName = "ReportXDB";
	SQLiteDatabase db;
	Context context;

	public DataHandle(Context context) {
		try {
			this.context = context;
			db = this.context.openOrCreateDatabase(DBName,Context.MODE_PRIVATE,null);
			String sql = "CREATE TABLE IF NOT EXISTS report ("
					+ "pid VARCHAR,ptitle VARCHAR,date VARCHAR,ploc VARCHAR,pinspc VARCHAR);";
			// CREATE TABLE IF NOT EXISTS lets this run on every construction without touching
			// existing rows, and EditFindings creates the same pages schema, so either one may run
			// first.
			db.execSQL(sql);
			String sql1 = "CREATE TABLE IF NOT EXISTS pages (pid VARCHAR,pageno INTEGER,pgtitle VARCHAR,date VARCHAR,ploc VARCHAR,comments TEXT,imgloc VARCHAR);";
			db.execSQL(sql1);
		} catch (SQLException e) {
		} catch (Exception e) {
		} finally {
			db.close();
		}
	}
	
	/**
	 * The INSERT names no columns, so arguments must follow the pages column order. Any failure is
	 * caught and dropped, so the caller cannot tell whether the row was written.
	 */
	public void insert_pages(String pid, int pageno, String pgtitle, String date, String ploc,String comments, String imgloc){
		try{
			db = context.openOrCreateDatabase(DBName,Context.MODE_PRIVATE,null);
			String sql="INSERT INTO pages VALUES (?,?,?,?,?,?,?);";
			db.execSQL(sql, new Object[] { pid, pageno, pgtitle, date, ploc, comments, imgloc });
			
		}catch(SQLiteConstraintException e){
		}catch(SQLException e){
		}catch(Exception e){
		}finally{
		db.close();
		}
	}
	
/**
 * Arguments map to pid, ptitle, date, ploc, pinspc in that order. The schema declares no key, so
 * inserting the same rid twice stores two rows.
 */
public void new_report(String rid, String rname, String rdate, String lname, String inspc){
		
		try{
		db = context.openOrCreateDatabase(DBName,Context.MODE_PRIVATE,null);
		String sql="INSERT INTO report VALUES (?,?,?,?,?)";
		db.execSQL(sql, new Object[] { rid, rname, rdate, lname, inspc });
		
		
		}catch(SQLiteConstraintException e){
		}catch(SQLException e){
		}catch(Exception e){
		}finally{
		db.close();
		}
	}
	
}

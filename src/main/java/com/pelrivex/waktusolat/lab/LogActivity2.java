/*
 * Shows a diagnostic screen that lists entries from the waktusolatlog table of the SolatDB
 * database in a multi-line text box, and lets the user wipe them. onCreate themes the custom
 * action bar from the saved preferences, wires the clear button and does the first displayLog. The
 * clear button runs clearLog and then displayLog, so the box is rebuilt from what is left in the
 * table. Each database access opens its own SolatDB and closes it in a finally block, so no
 * connection is kept between calls.
 */
package com.pelrivex.waktusolat.lab;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrivex.waktusolat.lab.solat.SolatDB;

public class LogActivity2 extends Activity {

	private EditText editText;
	private TextView textLogo;
	/**
	 * Opened in onCreate from the app-wide "MyPrefsFile" store; only the theme value is read here.
	 */
	SharedPreferences settings=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log2);

		// custom ActionBar
		ActionBar actionBar=getActionBar();
		actionBar.setCustomView(R.layout.header_dhuha);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		// custom fonts
		Typeface myTypeface2 = Typeface.createFromAsset(getAssets(), "fonts/Nurkholis.ttf");
		textLogo = (TextView) this.findViewById(R.id.textLogoHeader);
		textLogo.setTypeface(myTypeface2);
		textLogo.setText("Diagnostic");

		// shared preferences
		settings=this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		editText=(EditText)findViewById(R.id.editText2);

		// An empty string is the default when no theme has been saved, and changeHeaderColor
		// receives it as is.
		String headerColor = settings.getString("preference_theme_value", "");

		// set header color
		try
		{
			// Theming failures are only printed, so the log screen still opens with the default
			// header.
			CariMasjidConstants.changeHeaderColor(actionBar,settings,R.id.headerDhuhaLayout,headerColor);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// clear log button
		Button button2=(Button)findViewById(R.id.button2);
		// Redisplaying right after clearing shows the rows that clearLog keeps, rather than
		// leaving the box blank.
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearLog();
				displayLog();
			}
		});

		// display log
		displayLog();
	}
	
	
	/**
	 * Deletes log rows, empties the text box and shows a short toast; any exception is logged
	 * under the "WSM" tag, and the database helper is closed either way.
	 */
	private void clearLog()
	{
		SolatDB solatdb=null;
		try
		{
	    	solatdb=new SolatDB(getApplicationContext());
	    	SQLiteDatabase db=solatdb.getWritableDatabase();
	    	
	    	// Rows whose masa column is exactly '1' are kept; every other row, including TIME and
	    	// ERROR entries, is removed.
	    	String stmt="delete from waktusolatlog where masa != '1'";
	    	db.execSQL(stmt);
	    	editText.setText("");
	    	Toast.makeText(getApplicationContext(), "log clear", Toast.LENGTH_SHORT).show();
		}
		catch(Exception ex)
		{
			Log.d("WSM","Rejectedexception",ex);
		}
		finally
		{
			solatdb.close();
		}	
	}

	/**
	 * Rebuilds the text box from the table: it is cleared first, rows are collected into a
	 * StringBuilder, and the text is set once at the end.
	 */
	private void displayLog()
	{
		editText.setText("");
	
		SolatDB solatdb=null;
		int cnt=0;
		StringBuilder sb=new StringBuilder();

		try
		{
	    	solatdb=new SolatDB(getApplicationContext());
	    	SQLiteDatabase db=solatdb.getReadableDatabase();
	    	
	    	// Only TIME and ERROR rows are listed, with the highest _id (the newest insert) first.
	    	String txt="select _id, masa, location from waktusolatlog where masa IN ('TIME','ERROR') order by _id desc";
	    	Cursor cursorwaktu=db.rawQuery(txt, null);

			if (cursorwaktu.getCount() > 0) {
				if (cursorwaktu.moveToFirst()) 
				{
					// The do-while stops after 1000 rows even if the cursor has more, so the box
					// holds at most the 1000 newest entries.
					do {
							String id=cursorwaktu.getString(0);
							String ts=cursorwaktu.getString(1);
							String location=cursorwaktu.getString(2);
							// Each row becomes one line such as "57 - ERROR - <location>", using
							// the three selected columns in order.
							sb.append(id).append(" - ").append(ts).append(" - ").append(location).append("\n");
							cnt++;
					} while (cursorwaktu.moveToNext() && cnt!=1000);
				}
			}
			cursorwaktu.close();
		}
		catch(Exception ex)
		{
			Log.d("WSM","Rejectedexception",ex);
		}
		finally
		{
			solatdb.close();
		}
	    	
		// Runs after the finally block, so if the query fails midway the box shows whatever rows
		// were appended before the error, possibly nothing.
		editText.setText(sb.toString());
	}
	public void onBackClick(View v)
	{
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		try
		{
			// Analytics tracker
			EasyTracker.getInstance().activityStart(this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onStop() {
		super.onStop();
		try
		{
			EasyTracker.getInstance().activityStop(this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


}

/*
 * Builds a diagnostic screen that starts by listing every saved preference as editable text under
 * the themed custom header. Helper methods read the waktusolatlog table through SolatDB.
 * displayLog shows the newest rows, clearLog deletes rows, and getDiagnostic collects per-type
 * sections. submitLog joins prepareDeviceInfo and getDiagnostic output, passes it through
 * Utilities.getBase64, puts it after the text box contents and opens an email composer. onStart
 * and onStop report the screen's visibility to EasyTracker.
 */
package com.pelrivex.waktusolat.lab;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrivex.waktusolat.lab.solat.SolatDB;

import java.util.Map;

public class SettingsActivity extends Activity {

	/**
	 * Opened in onCreate on the MyPrefsFile store, so prepareDeviceInfo, which reads deviceid and
	 * regid from it, only works after onCreate has run.
	 */
	SharedPreferences settings = null;
	private TextView textLogo;
	/**
	 * The one text box shared by onCreate (preference dump), displayLog and clearLog (which
	 * overwrite it), and submitLog (which sends its current text as the user's detail).
	 */
	private EditText editText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);	
		
		ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.header_dhuha);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
        Typeface myTypeface2 = Typeface.createFromAsset(getAssets(), "fonts/Nurkholis.ttf");
		textLogo = (TextView)findViewById(R.id.textLogoHeader);
     	textLogo.setTypeface(myTypeface2);
     	textLogo.setText("Diagnostic");
     	
     	settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
     	
     	editText = (EditText)findViewById(R.id.editText2);
     	
     	// Reapply the saved header theme color
        String headerColor = settings.getString("preference_theme_value", "");
        // Any exception from applying the stored colour is only printed, so a bad or empty theme
        // value still lets the screen open with the default header.
        try 
        { 
        	CariMasjidConstants.changeHeaderColor(actionBar, settings, R.id.headerDhuhaLayout, headerColor);
		} catch (Exception e) { 
			e.printStackTrace();
		}
     	
     	StringBuilder sb = new StringBuilder();
     	// getAll returns a map of every stored key, and its iteration order is not defined, so the
     	// lines may appear in any order.
     	Map<String,?> keys = settings.getAll();

     	for(Map.Entry<String,?> entry : keys.entrySet())
     	{
     	   // Each entry becomes one line such as "regid: 5" for an int value of 5.
     	   sb.append(entry.getKey() + ": " + entry.getValue().toString() + "\n");
     	}
     	
     	editText.setText(sb.toString());
	}
	
	private void submitLog()
    {
		// The device info and log entries are sent Base64-encoded
		String logDiagnostic = Utilities.getBase64(prepareDeviceInfo() + "\n\n" + getDiagnostic());
		String logDetail = editText.getText().toString();
    	try
		{
			// The first attempt names a mail app's compose activity directly by class; if starting
			// it throws, for example because that app is absent, the catch block sends a generic
			// ACTION_SEND intent instead.
			final Intent emailIntent = new Intent(Intent.ACTION_VIEW);
			emailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
			emailIntent.setData(Uri.parse("mailto:support@app.example"));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "WSM Diagnostic Report");
			emailIntent.setType("plain/text");
			// Html.fromHtml turns the markup into styled text, so the typed detail and the encoded
			// block arrive in small type separated by a blank line.
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(
					"<html><body ><small>" + logDetail + "</small><br><br><small>" 
					+ logDiagnostic + "</small></body></html>"));
			
			emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			//start the intent
			this.startActivity(emailIntent);
		}
		catch (Exception e)
		{
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@app.example"});
			emailIntent.setData(Uri.parse("mailto:support@app.example"));
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "WSM Diagnostic Report");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(
					"<html><body ><small>" + logDetail + "</small><br><br><small>" 
					+ logDiagnostic + "</small></body></html>"));
			
			emailIntent.setType("plain/text");
			emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			this.startActivity(emailIntent);
		}
    }
	
	/**
	 * All steps share one try block, so an exception stops further appends and the method returns
	 * whatever was built so far.
	 */
	private String prepareDeviceInfo()
	{
		StringBuilder sb = new StringBuilder();
		
		try
		{
			sb.append("\n===DEVICE INFO===\n");
			String deviceid = settings.getString("deviceid", "-");
	    	int regid = settings.getInt("regid", 0);
	    	// The id is shortened to its first and last 10 characters around the regid; for
	    	// example, a 30-character id with regid 7 becomes first10-7-last10. An id shorter than
	    	// 10 characters makes substring throw, leaving only the header line in the report.
	    	if(!deviceid.equals("-")){
	    		String awal = deviceid.substring(0,10);
	    		String akhir = deviceid.substring(deviceid.length() - 10);
	    		sb.append(awal + "-" + regid + "-" + akhir+"\n");
	    	}else{
	    		sb.append(deviceid + "\n");
	    	}
			
			int Measuredwidth = 0;
	        int Measuredheight = 0;
	        Point size = new Point();
	        WindowManager w = getWindowManager();
	       
	        // API 13 and later fill a Point with getSize; older releases fall back to getWidth and
	        // getHeight. Both give the default display's size in pixels.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	        	w.getDefaultDisplay().getSize(size);
	            Measuredwidth = size.x;
	            Measuredheight = size.y;
	        }else {
	            Display d = w.getDefaultDisplay(); 
	            Measuredwidth = d.getWidth(); 
	            Measuredheight = d.getHeight();
	        }
	        
	        sb.append(CariMasjidConstants.toDisplayCase(android.os.Build.MANUFACTURER) + " " +android.os.Build.MODEL + "\n");
	        sb.append(android.os.Build.VERSION.RELEASE + "\n");
	        
	        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        
	        // A versionName of "2.1" with versionCode 45 gives the line "2.1 RC45".
	        sb.append(pInfo.versionName + " RC" + pInfo.versionCode + "\n");
	        sb.append(Measuredwidth +"(w) X " + Measuredheight+"(h)" + "\n");
	        
	        DisplayMetrics metrics = new DisplayMetrics();
	        String densitiDPI= "-";
	        w.getDefaultDisplay().getMetrics(metrics);
	    
	        // Only the five listed density buckets get a name; any other value, such as 480, is
	        // labelled DEFAULT. The raw number is appended as well, giving for example "HIGH -
	        // 240dpi".
	        switch(metrics.densityDpi){
		        case DisplayMetrics.DENSITY_TV:
		        densitiDPI = "TV";
		        break;
		        
		        case DisplayMetrics.DENSITY_LOW:
		        densitiDPI = "LOW";
		        break;
		        
		        case DisplayMetrics.DENSITY_MEDIUM:
		        densitiDPI = "MEDIUM";
		        break;
		        
		        case DisplayMetrics.DENSITY_HIGH:
		        densitiDPI = "HIGH";
		        break;
		        
		        case DisplayMetrics.DENSITY_XHIGH:
		        densitiDPI = "XHIGH";
		        break;
		        
		        default:
		        densitiDPI = "DEFAULT";
		        	
	        }
	        
	        sb.append(densitiDPI + " - " + Integer.toString(getResources().getDisplayMetrics().densityDpi)+"dpi");
						
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return sb.toString();
	}
	
	private String prepareDiagnosticReport()
	{
		StringBuilder sb = new StringBuilder();
		
		return sb.toString();
	}
	
	/**
	 * Deletes every log row whose masa is anything other than '1', then empties the text box and
	 * shows a short toast. Errors are only logged under the WSM tag.
	 */
	private void clearLog()
	{
		SolatDB solatdb = null;
		try {
			solatdb = new SolatDB(getApplicationContext());
			SQLiteDatabase db = solatdb.getWritableDatabase();
	    
			db.execSQL("delete from waktusolatlog where masa != '1'");
			
	    	editText.setText("");
	    	
	    	Toast.makeText(getApplicationContext(), "log clear", Toast.LENGTH_SHORT).show();
	    
		}
		catch (Exception e) {
			Log.d("WSM", "Rejectedexception", e);
		}finally {
			solatdb.close();
		}
	}
	
	/**
	 * Clears the box first and sets it again after the finally block, so a failed query still
	 * shows whatever rows were read before the error.
	 */
	private void displayLog()
	{
		editText.setText("");
		
		SolatDB solatdb = null;
	    
	    StringBuilder sb = new StringBuilder();
	    try {
	    	
	    	solatdb = new SolatDB(getApplicationContext());
	    	SQLiteDatabase db = solatdb.getReadableDatabase();
	    
			// _id descending puts the newest rows first, each formatted as "id - masa - location".
			Cursor cursorwaktu = db.rawQuery("select _id, masa, location from waktusolatlog order by _id desc", null);
			if( cursorwaktu.getCount()>0){
				cursorwaktu.moveToFirst();
				int k = 0;
				do { 
					sb.append(cursorwaktu.getString(0) + " - " + cursorwaktu.getString(1) + " - "+ cursorwaktu.getString(2) +"\n");
					k++;
					// Stops after 1000 rows so a large table does not flood the text box.
					if(k == 1000){
						break;	
					}
				} while (cursorwaktu.moveToNext());
			}
			cursorwaktu.close();
			
			
		} catch (Exception e) {
    		Log.d("WSM", "Rejectedexception", e);
        }finally {
        	solatdb.close();
        }
	    
	    editText.setText(sb.toString());
	}
	
	/**
	 * Runs one query per listed masa value, each capped at the 200 newest rows. A "===TYPE==="
	 * heading is added only when that type has rows, so absent types leave no section and an empty
	 * log returns an empty string.
	 */
	private String getDiagnostic()
	{
		String[] type = {
	    		"AUDIO",
	    		"GPS",
	    		"AZAN"
	    };
	    
	    SolatDB solatdb = null;
	    StringBuilder sb = new StringBuilder();
	    try {
	    	solatdb = new SolatDB(getApplicationContext());
	    	SQLiteDatabase db = solatdb.getReadableDatabase();
	    	for(int i=0; i<type.length; i++)
	    	{
		    	Cursor cursorwaktu = db.rawQuery("select _id, masa, location from waktusolatlog where masa = '" + type[i] + "' order by _id desc LIMIT 200", null);
				if(cursorwaktu.getCount()>0){
					cursorwaktu.moveToFirst();
					 sb.append("\n\n===" + type[i] + "===\n");
					do {
						sb.append(cursorwaktu.getString(0) + " - " + cursorwaktu.getString(1) + " - "+ cursorwaktu.getString(2) +"\n");
					} while (cursorwaktu.moveToNext());
				}
				cursorwaktu.close();
			}
		} catch (Exception e) {
    		Log.d("WSM", "Rejectedexception", e);
        }finally {
        	solatdb.close();
        }
	    
		return sb.toString();
	}
	
	/**
	 * Finishing the activity returns to the screen below it in the back stack.
	 */
	public void onBackClick(View v)
    {
    	finish();
    }
	
	/**
	 * Starts EasyTracker tracking here and stops it in onStop. Exceptions are printed so that
	 * analytics problems cannot close the screen.
	 */
	public void onStart() {
	    super.onStart();
	    try {
	        EasyTracker.getInstance().activityStart(this);
	    }
	    catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public void onStop() {
      super.onStop();
      
      try {
          EasyTracker.getInstance().activityStop(this);
      }
      catch (Exception e) {
			e.printStackTrace();
	  }
     
    }

}

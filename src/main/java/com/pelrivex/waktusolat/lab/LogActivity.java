/*
 * Diagnostic screen that lets the user toggle a diagnostic flag and email a problem report. When
 * the send button is pressed with a non-empty description, submitLog builds the report text from
 * device details, the newest TIME and ERROR rows of the waktusolatlog table, and the stored
 * preferences. It passes that text through Utilities.getBase64 and places it below the user's text
 * in an email intent. The settings field, assigned in onCreate, is the MyPrefsFile store shared by
 * the checkbox, the report builder and the device section. onStart and onStop report the activity
 * to EasyTracker.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrivex.waktusolat.lab.solat.SolatDB;

import java.util.Map;

public class LogActivity extends Activity {

	private EditText editText;
	private TextView textLogo;
	/**
	 * Assigned in onCreate before any click listener can fire; the listeners and report builders
	 * depend on it being set.
	 */
	SharedPreferences settings=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.header_dhuha);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		Typeface myTypeface2 = Typeface.createFromAsset(getAssets(), "fonts/Nurkholis.ttf");
		textLogo = (TextView) findViewById(R.id.textLogoHeader);
		textLogo.setTypeface(myTypeface2);
		textLogo.setText("Diagnostic");
		
		settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		
		editText = (EditText) findViewById(R.id.editText2);
		String theme = settings.getString("preference_theme_value", ""); 
		// A failure while colouring the header is only printed, so the screen still opens.
		try
		{
			CariMasjidConstants.changeHeaderColor(actionBar, settings, R.id.headerDhuhaLayout, theme);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		CheckBox diagnosticBox = (CheckBox) findViewById(R.id.checkBox1);
		// commit writes the flag synchronously, so it is on disk before the click handler returns.
		diagnosticBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(diagnosticBox.isChecked())
            	{
                	settings.edit().putBoolean("diagnostic", true).commit();
            	}else
            	{
            		settings.edit().putBoolean("diagnostic", false).commit();
            	}
            }
        });
		
		
		Button button2 = (Button) findViewById(R.id.button2);
		button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending needs a description. Whitespace-only text still passes, because this is
                // an exact match against the empty string.
                if(editText.getText().toString().equals(""))
                {
                	Toast.makeText(getApplicationContext(), "Please state your problem.", Toast.LENGTH_SHORT).show();
                }
                else 
                {
                	submitLog();
                }
            }
        });
	}

	/**
	 * The report order is device info, two blank lines, the TIME and ERROR sections, then one
	 * "key: value" line per preference. If a preference value throws in toString, the catch keeps
	 * the lines built so far.
	 */
	private void submitLog() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(prepareDeviceInfo()+"\n\n");
		sb.append(getDiagnostic());		
		
		sb.append("\n\n===PREFERENCES===\n");
		try{
			Map<String,?> keys = settings.getAll();
	
			for(Map.Entry<String,?> entry : keys.entrySet()){
				sb.append(entry.getKey()+": "+ entry.getValue().toString()+"\n");
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		// Only the assembled report goes through getBase64; the user's description is sent as
		// typed.
		String encryptedLog = Utilities.getBase64(sb.toString());
		
		String textLog = editText.getText().toString();
		
		try
		{
			// First targets one mail app's compose activity by explicit class name. If
			// startActivity throws, the catch sends the same recipient, subject and body through a
			// generic ACTION_SEND intent.
			Intent gmail = new Intent(Intent.ACTION_VIEW);
			gmail.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
			gmail.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
			gmail.setData(Uri.parse("mailto:"+"feedback@mail.example"));
			gmail.putExtra(Intent.EXTRA_SUBJECT, "WSMSE Diagnostic Report");
	
			gmail.setType("plain/text");
			// The body is HTML that puts the description and the encoded report in small text,
			// separated by two line breaks, and Html.fromHtml converts it to styled text.
			gmail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<html><body "+">"+ "<small>"+textLog+"</small>"+"<br><br>"+"<small>"+encryptedLog+"</small>"+"</body></html>")); 
			gmail.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(gmail);
		}catch(Exception e)
		{
			// Gmail not available, fall back to a generic send intent
			Intent i = new Intent(Intent.ACTION_SEND);
	
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
			i.setData(Uri.parse("mailto:"+"feedback@mail.example"));
			i.putExtra(Intent.EXTRA_SUBJECT, "WSMSE Diagnostic Report");
			
			i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<html><body "+">"+ "<small>"+textLog+"</small>"+"<br><br>"+"<small>"+encryptedLog+"</small>"+"</body></html>")); 
	
			i.setType("plain/text");
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		}
	}

	private String prepareDeviceInfo() {
		StringBuilder sb = new StringBuilder();
		
		try{
			sb.append("\n===DEVICE INFO===\n");
			
			String deviceid = settings.getString("deviceid", "-");
			int regid = settings.getInt("regid", 0);
					
					
			// A stored id is shortened to its first and last ten characters with regid between
			// them, e.g. "first10-regid-last10". substring needs at least ten characters, so a
			// shorter id throws and the catch ends the device section there.
			if(!deviceid.equals("-"))
			{
				
				String awal = deviceid.substring(0, 10);
				String akhir = deviceid.substring(deviceid.length() - 10);
				sb.append(awal+"-"+regid+"-"+akhir+"\n");
			}else
			{
				sb.append(deviceid+"\n");
			}
			int Measuredwidth = 0;
			int Measuredheight = 0;
			Point size = new Point();
			WindowManager w = getWindowManager();

			// getSize needs API 13 or later; older releases fall back to the display's width and
			// height getters.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				w.getDefaultDisplay().getSize(size);
				Measuredwidth = size.x;
				Measuredheight = size.y;
			}
			else
			{
				Display d = w.getDefaultDisplay();
				Measuredwidth = d.getWidth();
				Measuredheight = d.getHeight();
			}
			
			
			sb.append(CariMasjidConstants.toDisplayCase(Build.MANUFACTURER)+" "+Build.MODEL+"\n");
			sb.append(Build.VERSION.RELEASE+"\n");
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			sb.append(pInfo.versionName+" RC"+pInfo.versionCode+"\n");
			sb.append(Measuredwidth+"(w) X "+Measuredheight+"(h)"+"\n");
			
			DisplayMetrics metrics = new DisplayMetrics();
			w.getDefaultDisplay().getMetrics(metrics);
			String densityBucket;
			// Only the listed constants get a bucket name; any other value, such as 480 for
			// extra-extra-high screens, reports DEFAULT. The raw dpi is appended in every case.
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				densityBucket = "LOW";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				densityBucket = "MEDIUM";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				densityBucket = "HIGH";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				densityBucket = "XHIGH";
				break;
			case DisplayMetrics.DENSITY_TV:
				densityBucket = "TV";
				break;
			default:
				densityBucket = "DEFAULT";
			}
			
			sb.append(densityBucket+ " - "+  getResources().getDisplayMetrics().densityDpi + "dpi");
			
		} catch (Exception e) {
				e.printStackTrace();
		}
		
		return sb.toString();
	}
	
	private String prepareDiagnosticReport() {
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}
	
	private void clearLog() {
		SolatDB solatdb = null;
		try{
			solatdb = new SolatDB(getApplicationContext());
			solatdb.getWritableDatabase().execSQL("delete from waktusolatlog where masa != '1'");
			editText.setText("");
			Toast.makeText(getApplicationContext(), "log clear", Toast.LENGTH_SHORT).show();
		}catch(Exception e)
		{
			Log.d("WSM", "Rejectedexception", e);
		}finally{
			solatdb.close();
		}
	}
	
	private void displayLog() {
		editText.setText("");
		SolatDB solatdb = null;
		StringBuilder sb = new StringBuilder();
		try{
			solatdb = new SolatDB(getApplicationContext());
			Cursor cursorwaktu = solatdb.getReadableDatabase().rawQuery("select _id, masa, location from waktusolatlog order by _id desc", null);
			int k=0;
			if (cursorwaktu.getCount() > 0) {
				while(cursorwaktu.moveToNext()){
					sb.append(cursorwaktu.getString(0)+" - "+cursorwaktu.getString(1)+" - "
							+cursorwaktu.getString(2)+"\n");
					
					k++;
					if(k==1000) break;
				}
			}
			cursorwaktu.close();
		}catch(Exception e)
		{
			Log.d("WSM", "Rejectedexception", e);
		}finally{
			solatdb.close();
		}
		editText.setText(sb.toString());
	}
	
	/**
	 * Runs one query per type, newest first, capped at 500 rows each. A type with no rows adds no
	 * section header. Rows are formatted as "id - masa - location", and since masa equals the
	 * type, the section name repeats on each line. A query failure is logged and returns whatever
	 * text was built before it.
	 */
	private String getDiagnostic() {
		String type[] = new String[]{"TIME", "ERROR"};
		SolatDB solatdb = null;
		StringBuilder sb = new StringBuilder();
		try{
			solatdb = new SolatDB(getApplicationContext());
			SQLiteDatabase db = solatdb.getReadableDatabase();
			for(int i=0;i<type.length;i++)
			{
				// The value joined into the query only ever comes from the fixed type array.
				Cursor cursorwaktu = db.rawQuery("select _id, masa, location from waktusolatlog where masa = '"+type[i]+"' order by _id desc LIMIT 500", null);
				
				if (cursorwaktu.getCount() > 0) {
					sb.append("\n\n===" + type[i] + "===\n");
					while(cursorwaktu.moveToNext()){
						sb.append(cursorwaktu.getString(0)+" - "+cursorwaktu.getString(1)+" - "
								+cursorwaktu.getString(2)+"\n");
					}
				}
				cursorwaktu.close();
			}
		}catch(Exception e)
		{
			Log.d("WSM", "Rejectedexception", e);
		}finally{
			solatdb.close();
		}
		return sb.toString();
	}
	
	public void onBackClick(View v) {
		finish();
	}	
	
	@Override
	public void onStart() {
		super.onStart();

		// Tracker failures are printed so the activity lifecycle continues normally.
		try {
			EasyTracker.getInstance().activityStart(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Mirrors onStart, so the tracker sees a matching stop for each start.
		try {
			EasyTracker.getInstance().activityStop(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}

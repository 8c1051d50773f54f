/*
 * Lists today's tazkirah entries. If the local table is empty or lacks today's entry, onCreate
 * shows a progress bar and asks CommunicationUtil.getTazkirahToday to fetch data. Otherwise it
 * fills the list straight from DBUtil.getTazkirah. The public populateData, reachable through the
 * static mThis, hides the bar and rereads the database. Tapping a row opens TazkirahDetailActivity
 * with that entry's id.
 */
package com.pelrivex.waktusolat.lab;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TazkirahActivity extends Activity {

	private ListView list;
	private LazyAdapterTazkirah adapter = null;
	private ProgressBar bar;
	/**
	 * Set in onCreate to the most recently created instance, giving static access to it.
	 */
	public static TazkirahActivity mThis = null;
	private boolean isRunning = false;
	Context ctx = null;
	private Button btnBack;
	private Button btnYaasin;
	private Button btnKahfi;
	
	private RelativeLayout layout_data;
	
	private TextView textLogo;
	
	private SharedPreferences settings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tazkirah);
		
		ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.header_dhuha);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
        Typeface myTypeface2 = Typeface.createFromAsset(getAssets(), "fonts/Nurkholis.ttf");
        
        textLogo = (TextView)findViewById(R.id.textLogoHeader);
     	textLogo.setTypeface(myTypeface2);
     	textLogo.setText("Tazkirah");
     	
     	ctx = this;
     	settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
     	
     	// Reapply the saved header theme color
        String headerColor = settings.getString("preference_theme_value", "");
        try 
        { 
        	CariMasjidConstants.changeHeaderColor(actionBar, settings, R.id.headerDhuhaLayout, headerColor);
		} catch (Exception e) { 
			e.printStackTrace();
		}
     	
		mThis = this;
        bar = (ProgressBar)findViewById(R.id.marker_progress_2);
        
        list=(ListView)findViewById(R.id.listPlugin);
        layout_data = (RelativeLayout) findViewById(R.id.h_linear_layout_data);
        
        // The list starts with no adapter until either branch below provides data.
        list.setAdapter(null);
        
        // Either an empty table or a table without today's entry starts a fetch. The progress bar
        // then stays visible until populateData hides it.
        if(DBUtil.isTableTazkirahNothing(ctx)){
        	bar.setVisibility(View.VISIBLE);
			CommunicationUtil.getTazkirahToday(ctx);
		}else if(!DBUtil.gotTazkirahToday(ctx)){
			bar.setVisibility(View.VISIBLE);
			CommunicationUtil.getTazkirahToday(ctx);
        }else{
        	populateTazkirah(DBUtil.getTazkirah(ctx));
        }
	}
	
	public void onBackClick(View v)
    {
    	finish();
    }
	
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
    public void onResume() {
       super.onResume();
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
	
	/**
	 * Hides the progress bar and rebuilds the list from whatever the database now holds.
	 */
	public void populateData()
	{
		bar.setVisibility(View.GONE);
		populateTazkirah(DBUtil.getTazkirah(ctx));
	}
	
	private void populateTazkirah(ArrayList<TazkirahModel> result){
		
		// Each call builds a new adapter and listener, replacing the previous ones.
		adapter = new LazyAdapterTazkirah(this, getContentResolver(), result);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				try {
				    // The row's tag holds the adapter's ViewHolder; its tazkirah id is passed as
				    // the "id" extra, along with "main" as source and an empty flag.
				    final LazyAdapterTazkirah.ViewHolder item = (LazyAdapterTazkirah.ViewHolder) view.getTag();
				    
			    	try 
			    	{
			    		Intent i = new Intent(TazkirahActivity.this, TazkirahDetailActivity.class);
			    		i.putExtra("id", item.tazkirah.getId());
			    		i.putExtra("source", "main");
			    		i.putExtra("flag", "");
			    		startActivity(i); 
			    	} 
			    	catch (ActivityNotFoundException anfe) 
			    	{
			    	}
				}catch (Exception e) {
			        // ignore
				}
			    
			}
		});
		
		// An empty result hides the list and shows the layout_data placeholder instead; one or
		// more rows do the reverse.
		if(result.size()>0){
			layout_data.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		}else{
			layout_data.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}
	}

}

/*
 * Shows a map with two markers, the user's position and a chosen masjid, draws a route between
 * them and offers buttons that hand the trip to external navigation apps. The start activity
 * passes both points and the venue details as string extras, which onCreate parses into LatLng
 * fields and the coordList that later frames the camera. The camera is fitted only after the map
 * fragment's first global layout, when the view has a size. The two direction handlers build
 * intents from the same LatLng fields and fall back step by step when no app can handle them.
 */
package com.pelrivex.waktusolat.lab;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tyczj.mapnavigator.Navigator;

import java.util.ArrayList;
import java.util.List;

/**
 * Both LatLng fields are set once in onCreate and are read by the map setup and the two direction
 * buttons.
 */
public class MasjidActivity extends FragmentActivity {

	private String masjid_name;
	boolean is4squareRunning=false;
	private GoogleMap gmapMasjid=null;
    private SupportMapFragment mapFragMasjid=null;
	private ProgressBar bar;
	private Button btnTitle;
	private Button btnDirection;
	private TextView textLogo;
	private SharedPreferences settings;
	private String venueid;
	private LatLng LatLngSource;
	private LatLng LatLngMasjid;
	/**
	 * Holds the source and the masjid points, in that order, and is what centerIncidentRouteOnMap
	 * frames.
	 */
	List<LatLng> coordList =new ArrayList<LatLng>();
	Context ctx=null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_masjid);

		// Set up actionbar
		ActionBar actionBar=getActionBar();
		actionBar.setCustomView(R.layout.header_dhuha);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		Typeface myTypeface2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Nurkholis.ttf");
		textLogo = (TextView) this.findViewById(R.id.textLogoHeader);
		textLogo.setTypeface(myTypeface2);
		textLogo.setText("Majid Map");
		
		//progress bar
		bar=(ProgressBar)this.findViewById(R.id.bar);
		
		btnTitle=(Button)this.findViewById(R.id.buttonTitle);
		btnDirection=(Button)this.findViewById(R.id.btnDirection);
		RelativeLayout rtrtrg=(RelativeLayout)this.findViewById(R.id.rtrtrg);
		ImageView imgStrip=(ImageView)this.findViewById(R.id.bottom_action_bar_info_divider1);
		ctx=this;

		// shared preferences
		settings=this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		String headerColor = settings.getString("preference_theme_value", "");
		String headerColorName = settings.getString("preference_theme_desc", "");
		try
		{
			CariMasjidConstants.changeButtonColor(btnDirection, headerColorName);
			CariMasjidConstants.changeButtonColor(btnTitle, headerColorName);
			CariMasjidConstants.changeRelativeLayoutColor(rtrtrg, headerColor);
			CariMasjidConstants.changeImageColor(imgStrip,headerColorName);
			CariMasjidConstants.changeHeaderColor(actionBar,settings,R.id.headerDhuhaLayout,headerColor);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// get data passed from previous activity
		Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/robotothin.ttf");
		// The extras must be present and hold parseable numeric strings; a missing bundle or a
		// non-number makes onCreate throw.
		venueid=(String)getIntent().getExtras().get("venueid");
		String latsrc=(String)getIntent().getExtras().get("latitudesource");
		String lonsrc=(String)getIntent().getExtras().get("longitudesource");
		String latdst=(String)getIntent().getExtras().get("latitudedest");
		String londst=(String)getIntent().getExtras().get("longitudedest");
		LatLngSource=new LatLng(Double.parseDouble(latsrc),Double.parseDouble(lonsrc));
		LatLngMasjid=new LatLng(Double.parseDouble(latdst),Double.parseDouble(londst));
		// The venue name is read only when a venue id was passed; otherwise masjid_name stays null
		// and the masjid marker has no title.
		if (venueid != null)
		{
			masjid_name=(String)getIntent().getExtras().get("venuename");
			btnTitle.setText(masjid_name);
		}


		//
		// Display map
		//
		mapFragMasjid = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.gmapMasjid));
		if (mapFragMasjid != null) {			
        	// getMap can return null (for example when the Play services map is unavailable), in
        	// which case the whole map block below is skipped.
        	gmapMasjid = mapFragMasjid.getMap();
		}

		if(gmapMasjid != null)
        {
        	gmapMasjid.setMyLocationEnabled(false);
        	gmapMasjid.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            gmapMasjid.getUiSettings().setZoomControlsEnabled(false);
            
        	// Clearing first keeps only the two markers added below on the map.
        	gmapMasjid.clear();

			coordList.add(LatLngSource);
			coordList.add(LatLngMasjid);

			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(LatLngMasjid);
			markerOptions.title(masjid_name);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.masjidpin));
            gmapMasjid.addMarker(markerOptions);
            MarkerOptions markerOptionsUser = new MarkerOptions();
            markerOptionsUser.position(LatLngSource);
            markerOptionsUser.title("I'm here");
            gmapMasjid.addMarker(markerOptionsUser);
            
    		if (LatLngSource != null && LatLngMasjid != null)
    		{
    			// Route drawing between the two points is handled by the Navigator library object.
    			Navigator nav = new Navigator(gmapMasjid,LatLngSource,LatLngMasjid);
    			nav.findDirections(true,false);

				// newLatLngBounds without an explicit size needs a map view that has been laid
				// out, so framing is deferred to the first global layout callback instead of being
				// done here.
				getSupportFragmentManager().findFragmentById(R.id.gmapMasjid).getView().getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@SuppressLint("NewApi")
							@Override
							public void onGlobalLayout() {
								// Frames the route once; later layouts keep the user's pan and zoom.
								mapFragMasjid.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
								centerIncidentRouteOnMap(coordList);
                }
            });
    		}
        }
	}
	
	// zoom map so that all coordinates will be visible on screen
		public void centerIncidentRouteOnMap(List<LatLng> copiedPoints) {
			// Integer.MIN_VALUE and MAX_VALUE act as start values far outside any latitude or
			// longitude, so the first point always replaces them.
			double max_lat = Integer.MIN_VALUE;
			double min_lat =  Integer.MAX_VALUE;
			double max_lon = Integer.MIN_VALUE;
			double min_lon =  Integer.MAX_VALUE;

			for (LatLng point : copiedPoints) {
				max_lat = Math.max(point.latitude, max_lat);
				min_lat = Math.min(point.latitude, min_lat);
				max_lon = Math.max(point.longitude, max_lon);
				min_lon = Math.min(point.longitude, min_lon);
			}
			final LatLngBounds bounds = new LatLngBounds.Builder()
			.include(new LatLng(max_lat, max_lon))
			.include(new LatLng(min_lat, min_lon)).build();

			// Animates rather than jumps, so the user sees the map move to fit the route.
			gmapMasjid.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
			
		}
	
	// waze direction
	public void OnGetDirectionClick1(View view)
	{
		if (this.LatLngMasjid != null)
		{
			  try {
			        // Launch Waze navigation to the masjid
			        String url = "waze://?ll="+this.LatLngMasjid.latitude+","+this.LatLngMasjid.longitude+"&z=10&navigate=yes";
			        startActivity(new Intent(
			            android.content.Intent.ACTION_VIEW, Uri.parse(url)));
			    } catch ( ActivityNotFoundException ex  ) {
			        // If Waze is not installed, open it in Google Play:
			        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
			        startActivity(intent);
			    }			
		}
	}	
	
	// google map direction
	public void OnGetDirectionClick(View view)
	{
		// Tries three targets in turn: the maps app by explicit class name, then any app that
		// handles the same directions URL, and finally the store page for the maps app after a
		// toast.
		if (this.LatLngSource != null && this.LatLngMasjid != null)
		{
			// saddr and daddr are "latitude,longitude" pairs, and mode=driving asks for car
			// directions.
			String uri = "http://maps.google.com/maps?saddr="+this.LatLngSource.latitude+","+this.LatLngSource.longitude+"&daddr="+this.LatLngMasjid.latitude+","+LatLngMasjid.longitude+"&mode=driving";
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
			Uri.parse(uri));
			intent.setClassName("com.google.android.apps.maps",
			"com.google.android.maps.MapsActivity");

			try
			{
				startActivity(intent);
			}
			catch(ActivityNotFoundException ex)
			{
				try
				{
					// Without a class name this intent may be handled by a browser or any other
					// app that takes the URL.
					Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse(uri));
					startActivity(unrestrictedIntent);
				}
				catch(ActivityNotFoundException innerEx)
				{
					Toast.makeText(this, "Please install a maps application.", Toast.LENGTH_LONG).show();
					Intent intentw = new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse("market://details?id=com.google.android.apps.maps"));
					startActivity(intentw);
				}
			}
		}
	}	

	/**
	 * Returns the geographic centre of the points by turning each into a 3D unit vector, averaging
	 * the vectors and turning the average back into latitude and longitude. For (0, 0) and (0, 90)
	 * the sums are x=1, y=1, z=0, the averages are 0.5, 0.5, 0, and the result is latitude 0,
	 * longitude 45. An empty list divides zero by zero and yields NaN coordinates.
	 */
	private LatLng GetCentrePointFromListOfCoordinates(List<LatLng> coordList)
	{
	    int total = coordList.size();

	    double X = 0, Y = 0, Z = 0;

	    for (LatLng latlng : coordList)
	    {
	        double lat = latlng.latitude * Math.PI / 180;
	        double lon = latlng.longitude * Math.PI / 180;

	        double x = Math.cos(lat) * Math.cos(lon);
	        double y = Math.cos(lat) * Math.sin(lon);
	        double z = Math.sin(lat);

	        X += x;
	        Y += y;
	        Z += z;
	    }

	    X = X / total;
	    Y = Y / total;
	    Z = Z / total;

	    // atan2 keeps the longitude in the correct quadrant, and using the horizontal length Hyp
	    // for the latitude keeps it within -90 to 90 degrees.
	    double Lon = Math.atan2(Y, X);
	    double Hyp = Math.sqrt(X * X + Y * Y);
	    double Lat = Math.atan2(Z, Hyp);
	    
	    return new LatLng(Lat * 180 / Math.PI, Lon * 180 / Math.PI);
	}
		


	/**
	 * Passes the callback through so the caller learns when the animation ends or is cancelled.
	 */
	private void changeCamera(CameraUpdate update,GoogleMap.CancelableCallback callback) {
	    gmapMasjid.animateCamera(update, callback);
	}	
    	
	public void onBtnTitleClick(View view)
	{
	}

	/**
	 * Public with a single View parameter, the signature Android needs for a click handler named
	 * in a layout.
	 */
	public void onBackClick(View v)
	{
		finish();
	}
	


	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired with the activity's visible lifetime; failures are
		// only printed so tracking problems cannot stop the screen.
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

} // end of class

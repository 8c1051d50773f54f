/*
 * Turns a Location into an Address off the UI thread and hands it to a CityResquestListener.
 * doInBackground first asks the platform Geocoder, when present, for one address at coordinates
 * rounded to seven decimals. If that yields nothing and Wi-Fi or mobile data is connected, it
 * falls back to the Google Maps geocoding web service: executeHttpGet fetches the JSON and
 * fetchCityNameUsingGoogleMap maps it into an Address. onPostExecute then passes the result back
 * with the original location and context; the result is null when both routes fail.
 */
package com.pelrivex.waktusolat.lab;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class CityRequest extends AsyncTask<String, String, Address> {

	/**
	 * ctx and loc are kept for the whole task and handed back unchanged to the listener.
	 */
	Context	 ctx;
	Location loc;
	/**
	 * Keeps seven digits after the point, so 3.123456789 formats as "3.1234568". The integer digit
	 * is optional, so 0.5 becomes ".5000000", which still parses back to 0.5.
	 */
	DecimalFormat dec = new DecimalFormat("#.0000000");
	/**
	 * May be null, in which case onPostExecute drops the result.
	 */
	private CityResquestListener listener;
	
	public CityRequest(Context ctx, Location loc, CityResquestListener listener){
		this.ctx = ctx;
		this.loc = loc;
		
		this.listener = listener;
	}
	
   @Override
    protected void onPreExecute() {
    	
    	
    }
   
	@Override
	protected Address doInBackground(String... params) {
		Address returnedAddress = null;
		
		// isPresent is false on devices without a geocoding backend. The Geocoder step is then
		// skipped, and only the web fallback can produce an address.
		if (Geocoder.isPresent()){
		    Geocoder gcd = null;
		    try{
		    	gcd = new Geocoder(ctx, Locale.ENGLISH);
		        // Asks for at most one match. The rounded text is parsed back to double because
		        // getFromLocation takes doubles.
		        List<Address> addresses = gcd.getFromLocation(Double.parseDouble(dec.format(loc.getLatitude())), Double.parseDouble(dec.format(loc.getLongitude())), 1);
		        // An empty list leaves the result null, which leads to the web fallback.
		        if (addresses.size() > 0) 
		           returnedAddress = addresses.get(0);
		    }catch(java.lang.IllegalArgumentException ia){
		    	ia.printStackTrace();
		    }catch(IOException io){
		    	io.printStackTrace();

		    }
		    catch(Exception ex){
		    	ex.printStackTrace();
		    }
		}
		
		if (returnedAddress==null){
			// The fallback runs only while Wi-Fi or mobile data is connected; otherwise null is
			// returned.
			if (isNetworkAvailable(ctx)){
				//fetch from google map
				returnedAddress = fetchCityNameUsingGoogleMap();
			}
		}
		
		return returnedAddress;
	}
	
	/**
	 * Returns true when the Wi-Fi or mobile network state is CONNECTED; other connection types are
	 * not checked. getNetworkInfo can return null for a type the device lacks, and the resulting
	 * exception is caught so that type counts as not connected.
	 */
	private boolean isNetworkAvailable(Context ctx) {
		boolean mAvailable = false;
	    ConnectivityManager conMan = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    boolean isWiFi = false;
	    boolean isMobile = false;
	    if(conMan != null )
	    {
	        NetworkInfo.State mobile = null;
	        NetworkInfo.State wifi = null;
	            
	        try {
	            mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
	        } catch (Exception e) {
	            mobile = null;
	        }
	        
	        try {
	            wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	        } catch (Exception e) {
	            wifi = null;
	        }
	        
	        if (mobile != null)
	            isMobile = mobile == NetworkInfo.State.CONNECTED;
	        
	        if (wifi != null)    
	            isWiFi = wifi == NetworkInfo.State.CONNECTED;       
	    } 
	    
	    if(isWiFi || isMobile)
	        mAvailable = true;
	    
	    return mAvailable;
	}

	
	private Address fetchCityNameUsingGoogleMap() {
	
		// Without a location there is nothing to look up.
		if (loc==null) return null;
		
		final String curtime = (String)DateFormat.format("dd-MM-yyyy kk:mm:ss", new Date());
		// Logs a DATA entry for each web lookup; the kk pattern writes the hour as 1 to 24.
		CariMasjidConstants.insertLog(this.ctx,"DATA","CityRequest - fetchCityNameUsingGoogleMap : "+curtime);
		
		// The query uses the full, unrounded coordinates. language=en asks for English names to
		// match the Locale.ENGLISH Address.
		String googleMapUrl = "http://maps.googleapis.com/maps/api/geocode/json?latlng="
                +loc.getLatitude()+","+loc.getLongitude()
                +"&sensor=true&language=en";
		
		try {

                JSONObject googleMapResponse = executeHttpGet(googleMapUrl);

                // A single Address is filled from the first result that has address_components,
                // and later results are never read.
                Address returnedAddress = new Address(Locale.ENGLISH);

                // loop among all results
                JSONArray results = (JSONArray) googleMapResponse.get("results");
                // If no result has address_components, the loop ends and null is returned.
                for (int i = 0; i < results.length(); i++) {
                    // loop among all addresses within this result
                    JSONObject result = results.getJSONObject(i);
                    if (result.has("address_components")) {
                        JSONArray addressComponents = result.getJSONArray("address_components");
                        
                        String sublocality = null;
                        String city = null;
                        String country = null;
                        String zipCode = null;
                        String street = null;
                        String state = null;
                        
                        // loop among all address components to collect the parts of the address
                          for (int j = 0; j < addressComponents.length(); j++) {
                            JSONObject addressComponent = addressComponents.getJSONObject(j);
                            if (addressComponent.has("types")) {
                                JSONArray addressType = addressComponent.getJSONArray("types");

                                // A component can list several types, and each trimmed type is
                                // checked against the six wanted ones, so one component can fill
                                // more than one field. When several components share a type, the
                                // last one read wins.
                                for (int k = 0; k < addressType.length(); k++) {
                                    String typeName = addressType.getString(k).trim();
                                    
                                    // In every branch long_name is preferred, and short_name is
                                    // used only when long_name is absent.
                                    if ("administrative_area_level_1".equals(typeName)) {
                                        if (addressComponent.has("long_name")) {
                                        	state = addressComponent.optString("long_name").toString();
                                        } else if (addressComponent.has("short_name")) {
                                        	state = addressComponent.optString("short_name").toString();
                                        }
                                    }
                                    if ("locality".equals(typeName)) {
                                        if (addressComponent.has("long_name")) {
                                            city = addressComponent.optString("long_name").toString();
                                        } else if (addressComponent.has("short_name")) {
                                            city = addressComponent.optString("short_name").toString();
                                        }
                                    }
                                    if ("sublocality".equals(typeName)) {
                                        if (addressComponent.has("long_name")) {
                                            sublocality = addressComponent.optString("long_name").toString();
                                        } else if (addressComponent.has("short_name")) {
                                            sublocality = addressComponent.optString("short_name").toString();
                                        }
                                    }
                                    if ("country".equals(typeName)) {
                                        if (addressComponent.has("long_name")) {
                                            country = addressComponent.optString("long_name").toString();
                                        } else if (addressComponent.has("short_name")) {
                                            country = addressComponent.optString("short_name").toString();
                                        }
                                    }
                                    if ("postal_code".equals(typeName)) {
                                        if (addressComponent.has("long_name")) {
                                            zipCode = addressComponent.optString("long_name").toString();
                                        } else if (addressComponent.has("short_name")) {
                                            zipCode = addressComponent.optString("short_name").toString();                                        }
                                    }
                                    if ("route".equals(typeName)) {
                                        if (addressComponent.has("long_name")) {
                                            street = addressComponent.optString("long_name").toString();
                                        } else if (addressComponent.has("short_name")) {
                                            street = addressComponent.optString("short_name").toString();                                        }
                                    }
                                    
                                }
                            }

                        }
                        
                        // Fields for parts missing from the response are left unset on the
                        // Address.
                        if (state!=null){
                        	returnedAddress.setAdminArea(state);                
                        }
                        if (city!=null){
                        	returnedAddress.setLocality(city);               
                        }
                        if (sublocality!=null)
                        {
                        	returnedAddress.setSubLocality(sublocality);
                        	// Address lines are filled by slot: 0 street, 1 sublocality, 2
                        	// postcode with city and state, 3 country.
                        	returnedAddress.setAddressLine(1, sublocality);
                        }
                        if (country!=null)
                        {
                        	returnedAddress.setCountryName(country);
                        	returnedAddress.setAddressLine(3, country);
                        }
                        if (zipCode!=null){
                        	returnedAddress.setPostalCode(zipCode);  
                        }
                        
                        if (street!=null){	
                        	returnedAddress.setAddressLine(0, street);                        	
                        }else{
                        	returnedAddress.setAddressLine(0,"");
                        }
                        
                       	if (city!=null && state!=null && zipCode!=null)
                       		returnedAddress.setAddressLine(2, zipCode + " " + city + ", " + state);    
                       	
                        return returnedAddress;
                    }
                    
                }

            } catch (Exception e) {
                // Network failures, replies that aren't JSON and a missing results array all end
                // here and give null.
                e.printStackTrace();
            }


            return null;    
		
	}

	  /**
	   * Sends a GET with a new DefaultHttpClient and joins the body lines without separators;
	   * losing the line breaks doesn't change JSON meaning. A body that isn't a JSON object makes
	   * the constructor throw, and the caller catches that.
	   */
	  private JSONObject executeHttpGet(String uri) throws Exception {
	        
	        HttpGet req = new HttpGet(uri);
	        
	        HttpClient client = new DefaultHttpClient();
	        HttpResponse resLogin = client.execute(req);

	        BufferedReader r =
	                new BufferedReader(new InputStreamReader(resLogin.getEntity().getContent()));
	               
	        StringBuilder sb = new StringBuilder();
	        String s = null;
	        while ((s = r.readLine()) != null) {
	            sb.append(s);
	        }
	        
	        return new JSONObject(sb.toString());
	    }
	
	 @Override
	protected void onPostExecute(Address returnedAddress) {
		 super.onPostExecute(returnedAddress);
		 
		 if (listener!=null){
			 listener.onCityFetched(returnedAddress, loc, ctx);
		 }
	}


}

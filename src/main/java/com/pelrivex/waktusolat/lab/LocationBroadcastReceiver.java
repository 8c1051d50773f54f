/*
 * Turns each location update into a stored prayer-time zone and then asks ServiceReceiver to
 * refresh. onReceive passes the LocationInfo extra to doTask, which records the update time. When
 * automatic location is on and a network is present, doTask also starts a CityRequest whose reply
 * reaches CityAsync.onCityFetched. That callback reads the address and sends Singapore, Brunei,
 * Indonesia, far-away and travelling cases to their own LocationBroadcast handlers. For Malaysia
 * it resolves state, zone and place, first by name and then by nearest coordinates. Every step
 * shares state through the MyPrefsFile preferences, and later steps reread what earlier steps
 * wrote.
 */
package com.pelrivex.waktusolat.lab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.pelrivex.waktusolat.lab.solat.PrefsLocation;
import com.pelrivex.waktusolat.lab.solat.ServiceReceiver;
import com.pelrivex.waktusolat.lab.solat.SolatDB;
import com.pelrivex.waktusolat.lab.solat.SolatMain;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Handles incoming location Updates
 */
public class LocationBroadcastReceiver extends BroadcastReceiver {
    private DecimalFormat dec = new DecimalFormat("####.0000000");
    /**
     * Latest CityAsync handed to a city lookup; doTask replaces it with a fresh instance for every
     * lookup it starts.
     */
    private CityResquestListener listener;
    /**
     * Set true when getCityTask starts a lookup and back to false in either CityAsync callback,
     * whether or not an address came back.
     */
    private boolean running;
    private static final String TAG = "LocationBroadcastReceiver";
    /**
     * Takes the LocationInfo that the location library serialised into the intent under its class
     * name; the extra may be absent, in which case doTask builds one itself.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.d(TAG, "onReceive: received location update");

        LocationInfo locationInfo = (LocationInfo) intent.getSerializableExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo");
        doTask(context, locationInfo);

    }

    /**
     * Runs for each update and again from onCityFetched when a new zone code comes with an empty
     * place name. The time log entry is written before any check, so every call is logged. The
     * zone lookup happens only with preference_auto_location on and a network present; in both
     * branches a startService broadcast to ServiceReceiver follows.
     */
    private void doTask(final Context context, LocationInfo locationInfo){

        String curtime = (String) DateFormat.format("dd-MM-yyyy kk:mm:ss", new java.util.Date());
        CariMasjidConstants.insertTimeLog(context,"BroadcastService"+" doTask : "+curtime);

        // A null info, as from onReceive without the extra or from the rerun in onCityFetched, is
        // replaced by a LocationInfo built from the context alone.
        if (locationInfo == null){
            locationInfo = new LocationInfo(context);
        }
        if (locationInfo!=null) {
            // Copies provider, latitude and longitude into a platform Location so the distance
            // calls in CityAsync can use it.
            Location locc = new Location(locationInfo.lastProvider);
            locc.setLatitude(locationInfo.lastLat);
            locc.setLongitude(locationInfo.lastLong);

            SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // Stores the formatted time of the last update, not a city name, under
            // city_name_update.
            editor.putString("city_name_update", LocationInfo.formatTimeAndDay(locationInfo.lastLocationUpdateTimestamp, true));
            editor.apply();

            boolean is_auto_location = settings.getBoolean("preference_auto_location", false);
            if (is_auto_location) {

                // Hands the fix to SolatMain before the city lookup starts.
                SolatMain.setLoc(locationInfo, context);

                if (context!=null){

                    // Just get the city name
                    if(CariMasjidConstants.isNetworkAvailable(context)) {
                        if (listener != null) {
                            listener = null;
                        }
                        // CityAsync is an inner class, so its callbacks set this receiver's
                        // running flag.
                        listener = new CityAsync();

                        getCityTask(listener,locc,context);
                    }

                    // Sent right after the lookup is started, not from its callback, so
                    // ServiceReceiver runs with whatever zone is stored at this moment;
                    // onCityFetched refreshes again when it changes the zone.
                    try {
                        Intent switchIntent = new Intent(context, ServiceReceiver.class);
                        switchIntent.setAction("com.pelrivex.waktusolat.lab.startService");
                        context.sendBroadcast(switchIntent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }

            } else {
                // With automatic location off, only the refresh broadcast is sent and the stored
                // zone is left as it is.
                try {
                    Intent switchIntent = new Intent(context, ServiceReceiver.class);
                    switchIntent.setAction("com.pelrivex.waktusolat.lab.startService");
                    context.sendBroadcast(switchIntent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Marks a lookup as running and gives the location and listener to a CityRequest, through
     * which the result comes back to the listener; the string passed to execute is empty.
     */
    public void getCityTask(CityResquestListener listener,Location loc,Context context1){
        running = true;
        CityRequest cityRequest = new CityRequest(context1,loc, listener);
        cityRequest.execute("");
    }

    /**
     * Listener that turns a reverse-geocoded Address into stored country, state, zone and place,
     * and dispatches non-Malaysian results to the matching LocationBroadcast handler.
     */
    public class CityAsync implements CityResquestListener {
        /**
         * A null address ends the call with nothing written. Otherwise the provider key is set, a
         * country path is chosen by the travel flag, and for Malaysia the state and then the zone
         * are matched. Any exception inside is caught and printed, so preference writes made
         * before it stay in place.
         */
        @Override
        public void onCityFetched(Address returnedAddress, Location loc, Context ctx) {
            running = false;
            if (returnedAddress != null) {

                try {
                    // Each address field is trimmed when present and kept null otherwise; the
                    // state also goes through validateLocation.
                    String add = null;
                    if (returnedAddress.getAddressLine(0) != null) {
                        add = returnedAddress.getAddressLine(0).trim();
                    }
                    String addsubCity = null;
                    if (returnedAddress.getLocality() != null) {
                        addsubCity = returnedAddress.getLocality().trim();
                    }
                    String subLocality = null;
                    if (returnedAddress.getSubLocality() != null) {
                        subLocality = returnedAddress.getSubLocality().trim();
                    }

                    String state = null;
                    if (returnedAddress.getAdminArea() != null) {
                        state = validateLocation(returnedAddress.getAdminArea().trim());
                    }

                    String countryName = null;
                    if (returnedAddress.getCountryName() != null) {
                        countryName = returnedAddress.getCountryName().trim();
                    }

                    String postalCode = null;
                    if (returnedAddress.getPostalCode() != null) {
                        postalCode = returnedAddress.getPostalCode().trim();
                    }

                    // Without a country name nothing is written. The city prefers locality, then
                    // sub-locality, then the first address line.
                    if (countryName != null) {
                        if (TextUtils.isEmpty(addsubCity)) {
                            if (!TextUtils.isEmpty(subLocality)) {
                                addsubCity = subLocality;
                            } else if (!TextUtils.isEmpty(add)) {
                                addsubCity = add;
                            }
                        }

                        SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        // Fills in the default provider only when none is stored yet; the re-read
                        // that follows picks up the travel flag from the same file.
                        if (settings.getString("key_provider_selected", "").isEmpty()) {
                            editor.putString("key_provider_selected", ctx.getResources().getString(R.string.key_JAKIM));
                            editor.apply();
                        }
                        settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                        editor = settings.edit();
                        boolean travel = PrefsLocation.getTravel(settings);

                        // Not travelling: the default provider is forced. Singapore, Brunei and
                        // Indonesia hand over to their own handler and stop here; any other
                        // country is stored as malaysia for now.
                        if (!travel) {
                            editor.putString("key_provider_selected", ctx.getResources().getString(R.string.key_JAKIM)).apply();

                            if (countryName.toLowerCase().equals("singapore")) {
                                editor.putString("country", "singapore");
                                editor.apply();
                                (new LocationBroadcastSingapore()).getLocation(returnedAddress, loc, ctx);
                                return;
                            } else if (countryName.toLowerCase().equals("brunei")) {
                                editor.putString("country", "brunei");
                                editor.apply();
                                (new LocationBroadcastBrunei()).getLocation(returnedAddress, loc, ctx);
                                return;
                            } else if (countryName.toLowerCase().equals("indonesia")) {
                                editor.putString("country", "indonesia");
                                editor.apply();
                                (new LocationBroadcastIndonesia()).getLocation(returnedAddress, loc, ctx);
                                return;
                            } else {
                                editor.putString("country", "malaysia");
                                editor.apply();
                            }

                            // A country outside the three above and Malaysia is checked against a
                            // fixed point in Kuala Lumpur; distanceTo gives metres, which are
                            // scaled to kilometres.
                            if (!countryName.toLowerCase().equals("malaysia")) {


                                Location location2 = new Location("");
                                location2.setLatitude(3.160056);//kuala lumpur
                                location2.setLongitude(101.710052);

                                // For instance 1,500,000 m becomes 1500 km, which switches on
                                // travel mode below. 600,000 m gives 600 km, so the code falls
                                // through and the fix is matched against Malaysian zones with
                                // country still malaysia.
                                float distance = (float) (location2.distanceTo(loc) * 0.001);

                                // more than 1000 km away from Kuala Lumpur counts as travelling
                                if (distance > 1000) {


                                    // Travel mode stores the real country in lower case, tells an
                                    // open SolatMain, and leaves the rest to the world handler.
                                    editor = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit();
                                    editor.putBoolean("preference_travel", true);
                                    editor.putString("country", countryName.toLowerCase());
                                    editor.apply();

                                    if (SolatMain.mThis != null) {
                                        SolatMain.mThis.setTravelInfo();
                                    }
                                    (new LocationBroadcastWorld()).getLocation(returnedAddress, loc, ctx);
                                    return;
                                }

                            }
                        } else {


                            // Already travelling: a fix in one of the four nearby countries ends
                            // travel when key_provider_auto is on (a missing value counts as on).
                            // With it off, the world handler keeps serving the fix.
                            if (countryName.toLowerCase().equals("singapore") || countryName.toLowerCase().equals("brunei") || countryName.toLowerCase().equals("indonesia") || countryName.toLowerCase().equals("malaysia")) {
                                if (settings.getBoolean("key_provider_auto", true)) {

                                    editor.putBoolean("preference_travel", false);
                                    editor.apply();

                                    // doNotTravel stores the country and runs the handler for the
                                    // three non-Malaysian ones; only a Malaysian fix goes on to
                                    // the zone matching below.
                                    doNotTravel(countryName, returnedAddress, loc, ctx);

                                    if (SolatMain.mThis != null) {
                                        SolatMain.mThis.setTravelInfo();
                                    }
                                    if (!countryName.toLowerCase().equals("malaysia")) {
                                        return;
                                    }
                                } else {
                                    editor.putString("country", countryName.toLowerCase());
                                    editor.apply();

                                    (new LocationBroadcastWorld()).getLocation(returnedAddress, loc, ctx);
                                    return;
                                }
                            } else {
                                // Any other country stays in travel mode and goes to the world
                                // handler.
                                editor.putString("country", countryName.toLowerCase());
                                editor.apply();
                                (new LocationBroadcastWorld()).getLocation(returnedAddress, loc, ctx);
                                return;
                            }


                        }

                        // City clean-up: Malacca or Melaka becomes Bandar Melaka, and a postal
                        // code inside the name is removed, e.g. '12345 Town' with postal code
                        // 12345 becomes ' Town' with the leading space kept.
                        String city = addsubCity;
                        if (city != null && (city.equals("Malacca") || city.equals("Melaka"))) {
                            city = "Bandar Melaka";
                        }
                        if(city != null && postalCode != null) {
                            if (city.contains(postalCode))
                                city = city.replaceAll(postalCode, "");
                        }

                        settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                        editor = settings.edit();
                        // The cleaned city is stored before any GPS mapping below renames it.
                        editor.putString("city_name", city);
                        editor.apply();
                        // Index 11 is the fallback state. If the state name matches nothing,
                        // negeri_idx is still written as 11, but negeri_name stays empty and the
                        // zone matching below is skipped.
                        int idx_negeri = 11;//default state index
                        String negeri_name = "";
                        String kawasan_name = "";
                        String tempat_name = "";
                        String tempat_gps = "";
                        String kod_kawasan = "";

                        if (state != null) {

                            if (state != null && state.trim().length() > 0) {

                                // Kuala Lumpur, Putrajaya and Selangor share index 11, Labuan uses
                                // 13 and Penang 8; any other state needs an exact match in
                                // CariMasjidConstants.negeri.
                                if (state.equals("Kuala Lumpur") || state.equals("Putrajaya") || state.equals("Selangor")) {
                                    idx_negeri = 11;
                                    negeri_name = CariMasjidConstants.negeri[idx_negeri];
                                } else if (state.equals("Labuan")) {
                                    idx_negeri = 13;
                                    negeri_name = CariMasjidConstants.negeri[idx_negeri];
                                } else if (state.equals("Pulau Pinang") || state.equals("Penang")) {
                                    idx_negeri = 8;
                                    negeri_name = CariMasjidConstants.negeri[idx_negeri];
                                } else {
                                    for (int i = 0; i < CariMasjidConstants.negeri.length; i++) {
                                        if (CariMasjidConstants.negeri[i].equals(state)) {
                                            idx_negeri = i;
                                            negeri_name = CariMasjidConstants.negeri[idx_negeri];
                                            break;
                                        }
                                    }
                                }

                                settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                                editor = settings.edit();
                                editor.putInt("negeri_idx", idx_negeri);
                                editor.apply();


                            }
                        }

                        // Zone matching needs a matched state and a non-blank city.
                        if (!negeri_name.isEmpty()) {
                            if (city != null && city.trim().length() > 0) {

                                try {

                                    // Each GpsMapping entry whose location equals the city,
                                    // ignoring case, renames it. Later entries compare against the
                                    // new name, so mappings can chain. A failure here keeps the
                                    // city as it was.
                                    ArrayList<GpsMappingModel> lstModel = DBUtil.getGpsMapping(ctx);
                                    if (lstModel.size() > 0) {
                                        for (GpsMappingModel model : lstModel) {
                                            if (model.getLocation().toLowerCase().equals(city.toLowerCase())) {
                                                city = model.getMappingLocation();
                                                CariMasjidConstants.insertLog(ctx, "GPS", "GpsMapping cityName : " + city);
                                            }
                                        }
                                    }
                                } catch (Exception mm) {
                                    mm.printStackTrace();
                                }


                                // nama_kawasan and gps_kawasan are parallel per state. Zone i
                                // lists comma-separated place names and, at the same positions,
                                // lat:lng pairs, so the coordinates of place j are _gps[j].
                                String kawasan[] = CariMasjidConstants.nama_kawasan[idx_negeri];
                                String gps_kwsn[] = CariMasjidConstants.gps_kawasan[idx_negeri];

                                zoneLoop:
                                for (int i = 0; i < kawasan.length; i++) {
                                    String _gps[] = gps_kwsn[i].split(", ");
                                    String _tempat[] = kawasan[i].split(",");
                                    // A state with a single one-place zone takes it without
                                    // comparing names.
                                    if (_tempat.length == 1 && kawasan.length == 1) {
                                        kawasan_name = kawasan[i];
                                        kod_kawasan = CariMasjidConstants.kod_kawasan[idx_negeri][i];
                                        tempat_name = _tempat[0].trim();
                                        tempat_gps = _gps[0].trim();

                                        settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                                        editor = settings.edit();
                                        editor.putInt("tempat_idx", 0);
                                        editor.putInt("tempat_gps_idx", 0);//samakan dgn tempat_idx
                                        editor.putInt("kawasan_idx", i);
                                        editor.apply();
                                        break;
                                    }

                                    // Otherwise the first place, in zone then place order, whose
                                    // name contains the city ignoring case wins; e.g. city 'bay'
                                    // matches a place named 'North Bay'. Its indexes are saved as
                                    // kawasan_idx and tempat_idx, with tempat_gps_idx set equal.
                                    for (int j = 0; j < _tempat.length; j++) {
                                        String tempatLower = _tempat[j].trim().toLowerCase();
                                        String cityLower = city.toLowerCase();
                                        if (tempatLower.contains(cityLower)) {
                                            kawasan_name = kawasan[i];
                                            kod_kawasan = CariMasjidConstants.kod_kawasan[idx_negeri][i];
                                            tempat_name = _tempat[j].trim();
                                            tempat_gps = _gps[j].trim();

                                            settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                                            editor = settings.edit();
                                            editor.putInt("tempat_idx", j);
                                            editor.putInt("tempat_gps_idx", j);//samakan dgn tempat_idx
                                            editor.putInt("kawasan_idx", i);
                                            editor.apply();

                                            break zoneLoop;
                                        }
                                    }
                                }


                                // no name match: fall back to the nearest zone by distance
                                if (kod_kawasan.isEmpty() && kawasan_name.isEmpty() && tempat_name.isEmpty()) {
                                    // Nearest-place fallback: every lat:lng pair of the state is
                                    // measured from the fix, and the smallest distance wins, with
                                    // its indexes saved as above. A distanceX of 0 means no
                                    // candidate yet, so the first one is always taken; e.g. places
                                    // at 8000 m and then 3000 m end with the second.
                                    String gps[] = CariMasjidConstants.gps_kawasan[idx_negeri];
                                    String kws[] = CariMasjidConstants.nama_kawasan[idx_negeri];


                                    float distanceX = 0;
                                    for (int i = 0; i < gps.length; i++) {

                                        // Pairs are split on a comma alone and trimmed here,
                                        // unlike the comma-and-space split above; a pair that does
                                        // not split into exactly two parts on the colon is
                                        // skipped.
                                        String _gps[] = gps[i].split(",");
                                        String kwsan[] = kws[i].split(",");
                                        for (int j = 0; j < _gps.length; j++) {
                                            String gpsXx[] = _gps[j].trim().split(":");
                                            if (gpsXx.length == 2) {

                                                Location locB = new Location(kwsan[j].trim());
                                                locB.setLatitude(Double.parseDouble(gpsXx[0]));
                                                locB.setLongitude(Double.parseDouble(gpsXx[1]));

                                                float distance = loc.distanceTo(locB);
                                                if (distanceX == 0) {
                                                    distanceX = distance;
                                                    kawasan_name = kws[i];
                                                    kod_kawasan = CariMasjidConstants.kod_kawasan[idx_negeri][i];
                                                    tempat_name = kwsan[j].trim();
                                                    tempat_gps = _gps[j].trim();

                                                    settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                                                    editor = settings.edit();
                                                    editor.putInt("tempat_idx", j);
                                                    editor.putInt("tempat_gps_idx", j);//samakan dgn tempat_idx
                                                    editor.putInt("kawasan_idx", i);
                                                    editor.apply();

                                                } else if (distance < distanceX) {
                                                    distanceX = distance;
                                                    kawasan_name = kws[i];
                                                    kod_kawasan = CariMasjidConstants.kod_kawasan[idx_negeri][i];
                                                    tempat_name = kwsan[j].trim();
                                                    tempat_gps = _gps[j].trim();

                                                    settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                                                    editor = settings.edit();
                                                    editor.putInt("tempat_idx", j);
                                                    editor.putInt("tempat_gps_idx", j);//samakan dgn tempat_idx
                                                    editor.putInt("kawasan_idx", i);
                                                    editor.apply();
                                                }
                                            }
                                        }
                                    }
                                }
                                // The previous zone code and place name are read before anything
                                // below overwrites them.
                                String kod_x = settings.getString("kod_kawasan", "");
                                String tempat_x = settings.getString("tempat", "");

                                if (!kod_kawasan.isEmpty()) {

                                    // A changed zone code first checks whether the waktusolat
                                    // table already has rows for it.
                                    if (!kod_x.equals(kod_kawasan)) {

                                        boolean mExsist = false;
                                        SolatDB db2 = null;

                                        try {
                                            db2 = new SolatDB(ctx);
                                            SQLiteDatabase db = db2.getReadableDatabase();

                                            String query = "select imsak,subuh,syuruk,zohor,asar,maghrib,isya,tarikh,kawasan,direction from waktusolat where kawasan='" + kod_kawasan + "'";

                                            Cursor c = db.rawQuery(query, null);

                                            if (c.getCount() > 0) {
                                                mExsist = true;
                                            } else {
                                                mExsist = false;
                                            }
                                            c.close();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (db2 != null) {
                                                db2.close();
                                            }
                                        }

                                        // With a new code but an empty place name, the zone is not
                                        // stored; the whole update is rerun through doTask with a
                                        // null LocationInfo.
                                        if (tempat_name.isEmpty()) {

                                            doTask(ctx, null);
                                            return;
                                        }


                                        // When rows exist, the new zone is saved at once and the
                                        // view, or ServiceReceiver when no SolatMain is open, is
                                        // refreshed together with the widgets.
                                        if (mExsist) {
                                            editor = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit();
                                            editor.putString("kod_kawasan", kod_kawasan);
                                            editor.putString("kawasan", kawasan_name);
                                            editor.putString("negeri", negeri_name);
                                            editor.putString("tempat", tempat_name);
                                            editor.putString("tempat_gps", tempat_gps);
                                            editor.apply();

                                            if (SolatMain.mThis != null) {
                                                SolatMain.mThis.updateview();
                                            } else {
                                                Intent switchIntent = new Intent(ctx, ServiceReceiver.class);
                                                switchIntent.setAction("com.pelrivex.waktusolat.lab.startService");
                                                ctx.sendBroadcast(switchIntent);
                                            }
                                            CariMasjidConstants.UpdateWidgetTask(ctx);
                                        } else {
                                            // Without rows, the zone is not saved here. With a
                                            // network, its five fields go to
                                            // CommunicationUtil.getJadualSolatBroadcast with
                                            // country malaysia; without one nothing happens.
                                            if (CariMasjidConstants.isNetworkAvailable(ctx)) {
                                                try {
                                                    String data[] = new String[5];
                                                    data[0] = kod_kawasan;
                                                    data[1] = kawasan_name;
                                                    data[2] = negeri_name;
                                                    data[3] = tempat_name;
                                                    data[4] = tempat_gps;
                                                    CommunicationUtil.getJadualSolatBroadcast("malaysia", data, ctx);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }

                                    } else {

                                        // Same zone code: the place name is replaced only when one
                                        // was stored before and it differs from a non-empty new
                                        // one. Any pending request_travel flag is cleared, and
                                        // then the view or service and the widgets are refreshed
                                        // as for a new zone.
                                        if (!tempat_x.isEmpty() && !tempat_x.equals(tempat_name)) {
                                            if (!tempat_name.isEmpty()) {
                                                settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                                                editor = settings.edit();
                                                editor.putString("tempat", tempat_name);
                                                editor.putString("tempat_gps", tempat_gps);
                                                editor.apply();
                                            }
                                        }
                                        if (settings.getBoolean("request_travel", false)) {
                                            editor = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit();
                                            editor.putBoolean("request_travel", false);
                                            editor.apply();
                                        }

                                        if (SolatMain.mThis != null) {
                                            SolatMain.mThis.updateview();
                                        } else {
                                            Intent switchIntent = new Intent(ctx, ServiceReceiver.class);
                                            switchIntent.setAction("com.pelrivex.waktusolat.lab.startService");
                                            switchIntent.putExtra("source", "LocationBroadcastReceiver - kod_kawasan");
                                            ctx.sendBroadcast(switchIntent);
                                        }
                                        CariMasjidConstants.UpdateWidgetTask(ctx);
                                    }
                                }
                            }
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

        }

        /**
         * A failed lookup only clears the running flag; stored preferences are left unchanged.
         */
        @Override
        public void onError(String error) {
            running = false;
        }

        /**
         * Maps geocoder state names to the spellings that the state table and the checks in
         * onCityFetched use, by case-insensitive substring in a fixed order. For example, 'Federal
         * Territory of Kuala Lumpur' gives 'Kuala Lumpur', 'Penang' gives 'Pulau Pinang' and
         * 'Malacca' gives 'Melaka'; any other name is returned as given.
         */
        protected String validateLocation(String mResultLocation) {

            String result = "";
            if(mResultLocation.toLowerCase().contains("federal territory of kuala lumpur")){
                result = "Kuala Lumpur";
            }else if(mResultLocation.toLowerCase().contains("federal territory of putrajaya")){
                result = "Putrajaya";
            }else if(mResultLocation.toLowerCase().contains("federal territory of labuan")){
                result = "Labuan";
            }else if(mResultLocation.toLowerCase().contains("pulau pinang") || mResultLocation.toLowerCase().contains("penang")){
                result = "Pulau Pinang";
            }else if(mResultLocation.toLowerCase().contains("malacca")){
                result = "Melaka";
            }else{
                result = mResultLocation;
            }

            return result;
        }

        /**
         * Ends travel for a nearby country: it forces the default provider, stores the country in
         * lower case and hands Singapore, Brunei or Indonesia to their handler. Anything else is
         * stored as malaysia, and the caller continues with zone matching. The provider write is
         * saved by the apply in whichever branch runs.
         */
        private void doNotTravel(String country,Address returnedAddress,Location loc,Context ctx){
            SharedPreferences settings;
            SharedPreferences.Editor editor;


            String valResult = country;


            settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            editor = settings.edit();


            editor.putString("key_provider_selected", ctx.getResources().getString(R.string.key_JAKIM));


            if (valResult.toLowerCase().equals("singapore")) {
                editor.putString("country", "singapore");
                editor.apply();

                (new LocationBroadcastSingapore()).getLocation(returnedAddress, loc, ctx);
                return;
            } else if (valResult.toLowerCase().equals("brunei")) {
                editor.putString("country", "brunei");
                editor.apply();

                (new LocationBroadcastBrunei()).getLocation(returnedAddress, loc, ctx);
                return;
            } else if (valResult.toLowerCase().equals("indonesia")) {
                editor.putString("country", "indonesia");
                editor.apply();

                (new LocationBroadcastIndonesia()).getLocation(returnedAddress, loc, ctx);
                return;
            } else {

                editor.putString("country", "malaysia");
                editor.apply();

            }
        }
    }
}

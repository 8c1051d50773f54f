/*
 * Resolves a geocoded Android Address plus the device Location to the nearest Indonesian
 * prayer-time zone and place, stores the choice in the "MyPrefsFile" SharedPreferences, and
 * refreshes the app. getLocation normalises the address's admin-area name through validateState,
 * matches it against CariMasjidConstants.negeri_indonesia, and passes the state index, or no
 * index, to one of the two handleLocationNull overloads. Those overloads measure straight-line
 * distance to every place in the parallel coordinate, name and zone-code tables and hand the
 * closest one to handleResult. handleResult compares that zone code with the stored one. On a
 * change it saves the new zone only when the local waktusolat table already holds rows for it, and
 * otherwise asks CommunicationUtil to fetch the schedule when the device is online. When the zone
 * is unchanged it updates only the place name.
 */
package com.pelrivex.waktusolat.lab;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelrivex.waktusolat.lab.solat.ServiceReceiver;
import com.pelrivex.waktusolat.lab.solat.SolatDB;
import com.pelrivex.waktusolat.lab.solat.SolatMain;

import java.text.DecimalFormat;

public class LocationBroadcastIndonesia {
    /**
     * Formats numbers with exactly seven fractional digits and no forced integer digit, e.g. 3.1
     * gives "3.1000000" and 0.5 gives ".5000000".
     */
    private DecimalFormat dec = new DecimalFormat("####.0000000");
    private static final String TAG = "LocationBroadcastIndonesia";

    private boolean running;
    private CityResquestListener listener;

    /**
     * Distances are measured from loc, so it must be the position the address was geocoded from. A
     * state lookup runs only when the country name is non-null, and its value is not compared, and
     * when the admin area is non-blank. When state, sub-state and city are all null, the whole
     * country is scanned instead. When only the sub-state or city is present, or no state entry
     * matches, nothing is saved or refreshed. Any exception, such as a null loc or a malformed
     * coordinate, is printed and swallowed.
     */
    public void getLocation(Address returnedAddress, Location loc, Context ctx) {

        try {

            // Each field stays null when the Address lacks that part; values are trimmed before
            // use.
            String cityName = null;
            String subLocality = null;
            String stateName = null;
            String subState = null;
            String countryName = null;
            String postalCode = null;

            // getLocality(): locality is the cityName/district
            // getSubLocality(): mukim is the mukim if exist
            // getAdminArea: getAdminArea is the present state name
            // getSubAdminArea: getSubAdminArea is the state name before changed

            if (returnedAddress.getLocality() != null) {
                cityName = returnedAddress.getLocality().trim();
            }
            if (returnedAddress.getSubLocality() != null) {
                subLocality = returnedAddress.getSubLocality().trim();
            }
            if (returnedAddress.getAdminArea() != null) {
                stateName = returnedAddress.getAdminArea().trim();
                // Rewrites English admin-area names to the Indonesian spelling used in the state
                // list, e.g. "West Java" becomes "Jawa Barat", so the comparisons below can
                // succeed.
                stateName = validateState(stateName);
            }
            if (returnedAddress.getSubAdminArea() != null) {
                subState = returnedAddress.getSubAdminArea().trim();
            }
            if (returnedAddress.getCountryName() != null) {
                countryName = returnedAddress.getCountryName().trim();
            }
            if (returnedAddress.getPostalCode() != null) {
                postalCode = returnedAddress.getPostalCode().trim();
            }

            if (countryName != null) {
                if (stateName != null || subState != null || cityName != null) {

                    if (stateName != null && stateName.trim().length() > 0) {
                        int idx = -1;

                        // exact match on the state name first
                        for (int i = 0; i < CariMasjidConstants.negeri_indonesia.length; i++) {
                            // Case-insensitive equality. On a hit the zone search runs once and
                            // break leaves idx set, so the partial match below is skipped.
                            if (CariMasjidConstants.negeri_indonesia[i].toLowerCase().equals(stateName.toLowerCase())) {
                                idx = i;
                                handleLocationNull(ctx, loc, idx);
                                break;
                            }
                        }

                        // otherwise fall back to a partial match
                        if (idx == -1) {
                            for (int i = 0; i < CariMasjidConstants.negeri_indonesia.length; i++) {
                                // Tests whether a list entry contains the state name, not the
                                // reverse, so a short name takes the first entry that includes it.
                                // The return ends the method after that first hit.
                                if (CariMasjidConstants.negeri_indonesia[i].toLowerCase().contains(stateName.toLowerCase())) {
                                    idx = i;
                                    handleLocationNull(ctx, loc, idx);
                                    return;
                                }
                            }
                        }
                    }
                }else {
                    // The address has no state, sub-state or city at all, so every state's zones
                    // are searched.
                    handleLocationNull(ctx, loc);

                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shortens Malaysian federal-territory names and Penang variants by substring match, e.g.
     * "Federal Territory of Kuala Lumpur" becomes "Kuala Lumpur". Any other value comes back
     * unchanged; location must be non-null.
     */
    protected String validateLocation(String location) {

        if(location.toLowerCase().contains("federal territory of kuala lumpur")){
            location = "Kuala Lumpur";
        }else if(location.toLowerCase().contains("federal territory of putrajaya")){
            location = "Putrajaya";
        }else if(location.toLowerCase().contains("federal territory of labuan")){
            location = "Labuan";
        }else if(location.toLowerCase().contains("pulau pinang") || location.toLowerCase().contains("penang")){
            location = "Pulau Pinang";
        }

        return location;
    }


    /**
     * Checks run top to bottom and the first substring hit wins, so a key must not be preceded by
     * a shorter key it contains. For example, "south east sulawesi" contains none of the earlier
     * keys and reaches its own branch. Input with no matching key, including names already in
     * Indonesian, is returned unchanged; location must be non-null.
     */
    protected String validateState(String location) {
        if(location.toLowerCase().contains("bangka belitung islands")){
            location = "Bangka-Belitung";
        }else if(location.toLowerCase().contains("west java")){
            location = "Jawa Barat";
        }else if(location.toLowerCase().contains("central java")){
            location = "Jawa Tengah";
        }else if(location.toLowerCase().contains("east java")){
            location = "Jawa Timur";
        }else if(location.toLowerCase().contains("west kalimantan")){
            location = "Kalimantan barat";
        }else if(location.toLowerCase().contains("south kalimantan")){
            location = "Kalimantan Selatan";
        }else if(location.toLowerCase().contains("central kalimantan")){
            location = "Kalimantan Tengah";
        }else if(location.toLowerCase().contains("east kalimantan")){
            location = "Kalimantan Timur";
        }else if(location.toLowerCase().contains("north maluku")){
            location = "Maluku Utara";
        }else if(location.toLowerCase().contains("west nusa tenggara")){
            location = "Nusa Tenggara Barat";
        }else if(location.toLowerCase().contains("east nusa tenggara")){
            location = "Nusa Tenggara Timur";
        }else if(location.toLowerCase().contains("west papua")){
            location = "Papua Barat";
        }else if(location.toLowerCase().contains("south sulawesi")){
            location = "Sulawesi Selatan";
        }else if(location.toLowerCase().contains("central sulawesi")){
            location = "Sulawesi Tengah";
        }else if(location.toLowerCase().contains("south east sulawesi")){
            location = "Sulawesi Tenggara";
        }else if(location.toLowerCase().contains("north sulawesi")){
            location = "Sulawesi Utara";
        }else if(location.toLowerCase().contains("west sulawesi")){
            location = "Sulawesi Barat";
        }else if(location.toLowerCase().contains("west sumatra")){
            location = "Sumatera Barat";
        }else if(location.toLowerCase().contains("south sumatra")){
            location = "Sumatera Selatan";
        }else if(location.toLowerCase().contains("north sumatra")){
            location = "Sumatera Utara";
        }else if(location.toLowerCase().contains("special capital region of jakarta")){
            location = "Jakarta";
        }else if(location.toLowerCase().contains("jakarta raya")){
            location = "Jakarta";
        }


        return location;
    }





    /**
     * Finds the nearest place within one state. For state s, gps_kawasan_indonesia[s][j],
     * nama_kawasan_indonesia[s][j] and kod_kawasan_indonesia[s][j] describe zone j. The coordinate
     * string and name string of a zone must list places in the same order, because index k pairs
     * them. state must be a valid index into all three tables.
     */
    private void handleLocationNull(Context ctx, Location loc, int state) {

        String[] zon_gps;
        String[] zon_name;

        String negeri_name = "";
        String kawasan_name = "";
        String tempat_name = "";
        String tempat_gps = "";
        String kod_kawasan = "";
        int idx_kawasan = 0;
        int idx_tempat_gps = 0;
        // Zero doubles as "no candidate yet": whichever candidate is examined while minDistance is
        // still 0 is taken regardless of its distance.
        float minDistance = 0;
        int idx_negeri = state;

        // Both rows are indexed by zone j, so the name row must be at least as long as the
        // coordinate row.
        zon_gps = CariMasjidConstants.gps_kawasan_indonesia[idx_negeri];
        zon_name = CariMasjidConstants.nama_kawasan_indonesia[idx_negeri];

        for (int j = 0; j < zon_gps.length; j++) {
            // Coordinates are separated by comma plus space, and each coordinate is "lat:lng";
            // names are split on a bare comma. E.g. "1.5:103.7, 1.6:103.8" yields two entries, and
            // the first parses to latitude 1.5 and longitude 103.7.
            String[] kawasan_gps = zon_gps[j].split(", ");
            String[] kawasan_zon = zon_name[j].split(",");

            for (int k = 0; k < kawasan_gps.length; k++) {
                String[] gps = kawasan_gps[k].trim().split(":");
                // Entries without exactly one colon are skipped. A non-numeric part throws
                // NumberFormatException, which reaches getLocation's catch and abandons the
                // search.
                if (gps.length == 2) {
                    Location loc_dest = new Location(kawasan_zon[k].trim());
                    loc_dest.setLatitude(Double.parseDouble(gps[0]));
                    loc_dest.setLongitude(Double.parseDouble(gps[1]));
                    // Straight-line distance in metres from the device to this place.
                    float f = loc.distanceTo(loc_dest);
                    if (minDistance == 0) {
                        minDistance = f;

                        // mengira atau mentakrifkan parameter untuk disimpan
                        kawasan_name = zon_name[j];
                        tempat_name = kawasan_zon[k].trim();
                        tempat_gps = kawasan_gps[k].trim();
                        // The zone code depends only on j, so every place in a zone shares one
                        // code.
                        kod_kawasan = CariMasjidConstants.kod_kawasan_indonesia[idx_negeri][j];
                        negeri_name = CariMasjidConstants.negeri_indonesia[idx_negeri];
                        idx_kawasan = j;
                        idx_tempat_gps = k;

                        // simpan data kedalam SharedPreferences
                        SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("negeri_idx", idx_negeri);
                        editor.putInt("tempat_idx", k);
                        editor.putInt("tempat_gps_idx", idx_tempat_gps);
                        editor.putInt("kawasan_idx", idx_kawasan);
                        editor.apply();

                    } else if (f < minDistance) {
                        minDistance = f;

                        // mengira atau mentakrifkan parameter untuk disimpan
                        kawasan_name = zon_name[j];
                        tempat_name = kawasan_zon[k].trim();
                        tempat_gps = kawasan_gps[k].trim();
                        kod_kawasan = CariMasjidConstants.kod_kawasan_indonesia[idx_negeri][j];
                        negeri_name = CariMasjidConstants.negeri_indonesia[idx_negeri];
                        idx_kawasan = j;
                        idx_tempat_gps = k;

                        // simpan data kedalam SharedPreferences
                        SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("negeri_idx", idx_negeri);
                        editor.putInt("tempat_idx", k);
                        editor.putInt("tempat_gps_idx", idx_tempat_gps);
                        editor.putInt("kawasan_idx", idx_kawasan);
                        editor.apply();
                    }
                }
            }
        }


        // If no coordinate entry parsed, kod_kawasan is still empty and handleResult changes
        // nothing.
        handleResult(ctx, kod_kawasan, kawasan_name, negeri_name, tempat_name, tempat_gps);


    }


    /**
     * Runs the same nearest-place search as the overload above, but across every state. negeri_idx
     * therefore records the state of the overall closest place.
     */
    private void handleLocationNull(Context ctx, Location loc) {


        String[] zon_gps;
        String[] zon_name;

        String negeri_name = "";
        String kawasan_name = "";
        String tempat_name = "";
        String tempat_gps = "";
        String kod_kawasan = "";
        int idx_kawasan = 0;
        int idx_tempat_gps = 0;
        float minDistance = 0;


        // minDistance and the chosen fields carry over from one state to the next, so places are
        // compared across states, not within each one.
        for (int i = 0; i < CariMasjidConstants.negeri_indonesia.length; i++) {

            int idx_negeri = i;

            zon_gps = CariMasjidConstants.gps_kawasan_indonesia[idx_negeri];
            zon_name = CariMasjidConstants.nama_kawasan_indonesia[idx_negeri];

            for (int j = 0; j < zon_gps.length; j++) {
                String[] kawasan_gps = zon_gps[j].split(", ");
                String[] kawasan_zon = zon_name[j].split(",");

                for (int k = 0; k < kawasan_gps.length; k++) {
                    String[] gps = kawasan_gps[k].trim().split(":");
                    if (gps.length == 2) {
                        Location loc_dest = new Location(kawasan_zon[k].trim());
                        loc_dest.setLatitude(Double.parseDouble(gps[0]));
                        loc_dest.setLongitude(Double.parseDouble(gps[1]));
                        float f = loc.distanceTo(loc_dest);
                        if (minDistance == 0) {
                            minDistance = f;

                            // mengira atau mentakrifkan parameter untuk disimpan
                            kawasan_name = zon_name[j];
                            tempat_name = kawasan_zon[k].trim();
                            tempat_gps = kawasan_gps[k].trim();
                            kod_kawasan = CariMasjidConstants.kod_kawasan_indonesia[idx_negeri][j];
                            negeri_name = CariMasjidConstants.negeri_indonesia[idx_negeri];
                            idx_kawasan = j;
                            idx_tempat_gps = k;

                            // simpan data kedalam SharedPreferences
                            SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("negeri_idx", idx_negeri);
                            editor.putInt("tempat_idx", k);
                            editor.putInt("tempat_gps_idx", idx_tempat_gps);
                            editor.putInt("kawasan_idx", idx_kawasan);
                            editor.apply();

                        } else if (f < minDistance) {
                            minDistance = f;

                            // mengira atau mentakrifkan parameter untuk disimpan
                            kawasan_name = zon_name[j];
                            tempat_name = kawasan_zon[k].trim();
                            tempat_gps = kawasan_gps[k].trim();
                            kod_kawasan = CariMasjidConstants.kod_kawasan_indonesia[idx_negeri][j];
                            negeri_name = CariMasjidConstants.negeri_indonesia[idx_negeri];
                            idx_kawasan = j;
                            idx_tempat_gps = k;

                            // simpan data kedalam SharedPreferences
                            SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("negeri_idx", idx_negeri);
                            editor.putInt("tempat_idx", k);
                            editor.putInt("tempat_gps_idx", idx_tempat_gps);
                            editor.putInt("kawasan_idx", idx_kawasan);
                            editor.apply();
                        }
                    }
                }
            }
        }

        handleResult(ctx, kod_kawasan, kawasan_name, negeri_name, tempat_name, tempat_gps);


    }


    /**
     * Decides what to do with the chosen zone by comparing kod_kawasan with the code stored under
     * "kod_kawasan". An empty code, meaning no place was found, leaves everything untouched.
     */
    private void handleResult(Context ctx, String kod_kawasan, String kawasan_name, String negeri_name, String tempat_name, String tempat_gps) {

        Cursor cursorwaktu = null;
        Boolean request_travel = false;

        SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // Reads the previous selection before anything is written. The empty default means nothing
        // is stored yet, which counts as different from any non-empty code.
        String kod_kawasan_x = settings.getString("kod_kawasan", "");
        String tempat_name_x = settings.getString("tempat", "");



        if (!kod_kawasan.isEmpty()) {
            // kod kawasan tidak sama, maksudnya user berada di zon baharu (baik tempat baharu atau zon)
    
            if (!kod_kawasan_x.equals(kod_kawasan)) {

                // semak data dalam pangkalan data, jika tiada ambil dari rangkaian
                SolatDB solatdb = null;
                boolean gotData = false;
            try {
                solatdb = new SolatDB(ctx);
                SQLiteDatabase db = solatdb.getReadableDatabase();
                // Only the row count matters here, and the cursor is closed right after counting.
                // If opening or querying throws, gotData stays false and the network path below is
                // taken.
                cursorwaktu = db.rawQuery("select imsak,subuh,syuruk,zohor,asar,maghrib,isya,tarikh,kawasan " +
                        " from waktusolat where kawasan=?", new String[]{kod_kawasan});


                if(cursorwaktu.getCount()>0){
                    gotData = true;
                }else {
                    gotData = false;
                }
                cursorwaktu.close();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed once counted; the helper is closed here.
                if (solatdb != null)
                    solatdb.close();
            }

            // An empty place name skips both saving and fetching, even though the zone differs.
            if (!tempat_name.isEmpty()) {
                if(gotData){
                    SharedPreferences settingsq = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settingsq.edit();
                    editor.putString("kod_kawasan", kod_kawasan);
                    editor.putString("kawasan", kawasan_name);
                    editor.putString("negeri", negeri_name);
                    editor.putString("tempat", tempat_name);
                    editor.putString("tempat_gps", tempat_gps);
                    editor.putString("city_name", tempat_name);
                    editor.apply();

                    // Refreshes the open screen through its static instance if one exists;
                    // otherwise broadcasts the startService action to ServiceReceiver. The widget
                    // is updated in both cases.
                    if (SolatMain.mThis != null) {
                        SolatMain.mThis.updateview();
                    } else {
                        Intent i = new Intent(ctx, ServiceReceiver.class);
                        i.setAction("com.pelrivex.waktusolat.lab.startService");
                        ctx.sendBroadcast(i);
                    }
                    CariMasjidConstants.UpdateWidgetTask(ctx);

                }else {
                    // Without local rows nothing is stored here. The zone details go to
                    // CommunicationUtil under the "indonesia" key in the order code, zone, state,
                    // place, coordinates. When offline the call is skipped and the previous zone
                    // remains.
                    if(isNetworkAvailable(ctx)){
                        String[] par = {kod_kawasan, kawasan_name, negeri_name, tempat_name, tempat_gps};
                        CommunicationUtil.getJadualSolatBroadcast("indonesia", par, ctx);
                    }
                }
            }

            }else{
                // simpan tempat sahaja
                if (!tempat_name_x.isEmpty() && !tempat_name_x.equals(tempat_name) && !tempat_name.isEmpty()) {
                    SharedPreferences settingsq = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settingsq.edit();
                    editor.putString("tempat", tempat_name);
                    editor.putString("tempat_gps", tempat_gps);
                    editor.putString("city_name", tempat_name);
                    editor.apply();

                }
                // Any pending request_travel flag is cleared whenever the zone is unchanged. The
                // view and widget are then refreshed just as for a new zone.
                request_travel = settings.getBoolean("request_travel", false);
                if (request_travel) {
                    SharedPreferences settingsq = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settingsq.edit();
                    editor.putBoolean("request_travel", false);
                    editor.apply();

                }
                if (SolatMain.mThis != null) {
                    SolatMain.mThis.updateview();
                } else {
                    Intent i = new Intent(ctx, ServiceReceiver.class);
                    i.setAction("com.pelrivex.waktusolat.lab.startService");
                    ctx.sendBroadcast(i);
                }
                CariMasjidConstants.UpdateWidgetTask(ctx);
            }
        }
    }


    /**
     * Treats the device as online when the mobile or Wi-Fi network reports CONNECTED; a missing entry
     * or failed lookup counts as not connected.
     */
    private boolean isNetworkAvailable(Context ctx) {
        boolean mAvailable = false;
        boolean isWifi = false;
        boolean isMobile = false;

        ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan != null) {

            NetworkInfo.State nsMobile = null;
            NetworkInfo.State nsWifi = null;

            try {
                // getNetworkInfo returns null for a network type the device lacks. The resulting
                // NullPointerException is swallowed and leaves that state null.
                nsMobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            } catch (Exception ex) {
            }

            try {
                nsWifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            } catch (Exception ex) {
            }

            if (nsMobile != null && (nsMobile == NetworkInfo.State.CONNECTED)) {
                isMobile = true;
            }
            if (nsWifi != null && (nsWifi == NetworkInfo.State.CONNECTED)) {
                isWifi = true;
            }

            if (isMobile == true || isWifi == true) {
                mAvailable = true;
            }
        }

        return mAvailable;

    }

}

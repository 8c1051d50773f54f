/*
 * Turns a reverse-geocoded address in Brunei into a district, zone and place taken from the
 * CariMasjidConstants tables, and saves that choice in the "MyPrefsFile" preferences. getLocation
 * reads the address fields and maps the admin area to a district index. It then looks for the zone
 * and place by name, or falls back to the nearest stored coordinate. Last, it compares the zone
 * code with the saved one: a new zone is adopted only if SolatDB already has rows for it, and
 * otherwise it is fetched over the network through CommunicationUtil. The same zone only refreshes
 * the stored place. Both paths end by refreshing the open SolatMain screen, or a ServiceReceiver
 * broadcast, and then the widgets.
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

public class LocationBroadcastBrunei {
    private static final String TAG = "LocationBroadcastBrunei";
    private CityResquestListener listener;
    private boolean running;
    private DecimalFormat dec = new DecimalFormat("####.0000000");

    /**
     * The whole body sits in one try block, so any exception (a null address or context, a bad
     * coordinate string, a missing table entry) is only printed. The method then returns with
     * whatever preference writes were already applied, and callers get no result or error signal.
     */
    public void getLocation(Address returnedAddress, Location loc, Context ctx) {

        String cityName = null; // Bandar, Daerah Mukim
        String stateName = null;  // Daerah
        String subStateName = null;  // Mukim
        String countryName = null;
        String postalCode;  // Postcode

        try {

            if (returnedAddress.getLocality() != null) {
                cityName = returnedAddress.getLocality().trim();
            }

            if (returnedAddress.getSubLocality() != null) {
                returnedAddress.getSubLocality().trim();
            }

            if (returnedAddress.getAdminArea() != null) {
                stateName = returnedAddress.getAdminArea().trim();
                // validateLocation only rewrites Malaysian state names, so Brunei district names
                // such as "Belait" pass through unchanged.
                stateName = validateLocation(stateName);
            }

            if (returnedAddress.getSubAdminArea() != null) {
                subStateName = returnedAddress.getSubAdminArea().trim();
                subStateName = validateLocation(subStateName);
            }

            if (returnedAddress.getCountryName() != null) {
                countryName = returnedAddress.getCountryName().trim();
            }

            if (returnedAddress.getPostalCode() != null) {
                postalCode = returnedAddress.getPostalCode().trim();
            } else {
                postalCode = null;
            }

            // Without a country or district name the method stops here and nothing is written to
            // preferences.
            if (countryName == null || stateName == null || countryName == null)
                return;

            // Strips the postcode out of the locality. For example, "Tutong TA1141" with postcode
            // "TA1141" becomes "Tutong " and the leftover space is trimmed before matching.
            // replaceAll treats the postcode as a regular expression.
            if (cityName != null && postalCode != null && cityName.contains(postalCode)) {
                cityName = cityName.replaceAll(postalCode, "");
            }

            // With no locality, cityName ends up as the last address line the loop visits. If
            // getMaxAddressLineIndex returns 0 the loop does not run, cityName stays null, and the
            // zone search below is skipped.
            if (cityName == null) {
                for (int i=0; i<returnedAddress.getMaxAddressLineIndex(); i++) {
                    cityName = returnedAddress.getAddressLine(i);
                }
            }

            SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putString("city_name", cityName);

            int idx_negeri = 0;
            String negeri_name = "";
            String kawasan_name = "";
            String tempat_name = "";
            String tempat_gps = "";
            String kod_kawasan = "";

            // The specific "brunei-muara" test comes before the looser "brunei"/"muara" test, so
            // the full name wins. Each keyword branch also presets kod_kawasan to the district's
            // first zone code. The final branch needs an exact, case-sensitive match with a
            // negeri_brunei entry. If nothing matches, idx_negeri stays 0 and negeri_name stays
            // empty, which blocks the zone search.
            if (stateName != null && stateName.trim().length() > 0) {
                if (stateName.trim().toLowerCase().contains("brunei-muara")) {
                    idx_negeri = 0;
                    negeri_name = CariMasjidConstants.negeri_brunei[idx_negeri];
                    kod_kawasan = CariMasjidConstants.kod_kawasan_brunei[idx_negeri][0];
                } else if (stateName.trim().toLowerCase().contains("belait")) {
                    idx_negeri = 1;
                    negeri_name = CariMasjidConstants.negeri_brunei[idx_negeri];
                    kod_kawasan = CariMasjidConstants.kod_kawasan_brunei[idx_negeri][0];
                } else if (stateName.trim().toLowerCase().contains("temburong")) {
                    idx_negeri = 2;
                    negeri_name = CariMasjidConstants.negeri_brunei[idx_negeri];
                    kod_kawasan = CariMasjidConstants.kod_kawasan_brunei[idx_negeri][0];
                } else if (stateName.trim().toLowerCase().contains("tutong")) {
                    idx_negeri = 3;
                    negeri_name = CariMasjidConstants.negeri_brunei[idx_negeri];
                    kod_kawasan = CariMasjidConstants.kod_kawasan_brunei[idx_negeri][0];
                } else if (stateName.trim().toLowerCase().contains("brunei")
                        || stateName.trim().toLowerCase().contains("muara")) {
                    idx_negeri = 0;
                    negeri_name = CariMasjidConstants.negeri_brunei[idx_negeri];
                    kod_kawasan = CariMasjidConstants.kod_kawasan_brunei[idx_negeri][0];
                } else {
                    for (int i=0; i<CariMasjidConstants.negeri_brunei.length; i++) {
                        if (CariMasjidConstants.negeri_brunei[i].equals(stateName)) {
                            idx_negeri = i;
                            negeri_name = CariMasjidConstants.negeri_brunei[idx_negeri];
                            break;
                        }
                    }
                }

                // negeri_idx is written even when no district matched, in which case it is 0.
                editor.putInt("negeri_idx", idx_negeri);
            }

            editor.apply();

            // Zone search needs both a resolved district and a non-blank city.
            // nama_kawasan_brunei[idx] holds one comma-separated place list per zone.
            // gps_kawasan_brunei[idx] is parallel to it, with one "lat:lng" entry per place at the
            // same positions.
            if (!negeri_name.isEmpty() && cityName != null && cityName.trim().length() > 0) {
                String[] zon = CariMasjidConstants.nama_kawasan_brunei[idx_negeri];
                String[] zon_gps1 = CariMasjidConstants.gps_kawasan_brunei[idx_negeri];
                String[] kawasan;
                String[] kawasan_gps1;
                String pattern = cityName.trim().toLowerCase();

                for (int i=0; i<zon.length; i++) {
                    kawasan = zon[i].split(",");
                    kawasan_gps1 = zon_gps1[i].split(",");

                    // A zone with a single place is taken as soon as the loop reaches it, with no
                    // name comparison. If zone 0 has one place, zone 0 is chosen whatever the city
                    // is. Its place and gps indices are stored as 0.
                    if (kawasan.length == 1) {
                        kawasan_name = zon[i];
                        tempat_name = kawasan[0].trim();
                        tempat_gps = kawasan_gps1[0].trim();
                        kod_kawasan = CariMasjidConstants.kod_kawasan_brunei[idx_negeri][i];

                        settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                        editor = settings.edit();
                        editor.putInt("tempat_idx", 0);
                        editor.putInt("tempat_gps_idx", 0);
                        editor.putInt("kawasan_idx", i);
                        editor.apply();
                        break;
                    } else {
                        // The sub-admin area (mukim) is preferred over the city as the search text
                        // whenever it is non-empty.
                        pattern = cityName.trim().toLowerCase();
                        if (subStateName != null && subStateName.length() > 0) {
                            pattern = subStateName.trim().toLowerCase();
                        }

                        boolean found = false;

                        for (int j=0; j<kawasan.length; j++) {
                            // This is a case-insensitive substring test of the place name against
                            // the pattern. Pattern "tutong" matches "Pekan Tutong", and j is saved
                            // as both the place index and the gps index because the two lists are
                            // parallel.
                            if (kawasan[j].trim().toLowerCase().contains(pattern)) {
                                found = true;
                                kawasan_name = zon[i];
                                tempat_name = kawasan[j].trim();
                                tempat_gps = kawasan_gps1[j].trim();
                                kod_kawasan = CariMasjidConstants.kod_kawasan_brunei[idx_negeri][i];

                                settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                                editor = settings.edit();
                                editor.putInt("tempat_idx", j);
                                editor.putInt("tempat_gps_idx", j);
                                editor.putInt("kawasan_idx", i);
                                editor.apply();
                                break;
                            }
                        }

                        // The first zone containing a match ends the search; later zones are not
                        // examined.
                        if (found) {
                            break;
                        }
                    }
                }

                // The nearest-point fallback runs only when all three values are still empty. The
                // keyword branches above already set kod_kawasan, so in practice the fallback runs
                // only for a district found by exact name whose places did not match.
                if (kod_kawasan.isEmpty() && kawasan_name.isEmpty() && tempat_name.isEmpty()) {
                    String[] zon_gps = CariMasjidConstants.gps_kawasan_brunei[idx_negeri];
                    String[] zon_name = CariMasjidConstants.nama_kawasan_brunei[idx_negeri];
                    // A min_distance of 0 marks that no point has been seen yet. The first parsed
                    // point is taken, and later points replace it only when strictly closer. For
                    // example, distances 1200, 800 and 950 metres leave the second point selected.
                    float min_distance = 0;

                    for (int i=0; i<zon_gps.length; i++) {
                        String[] kawasan_gps = zon_gps[i].split(",");
                        String[] kawasan_zon = zon_name[i].split(",");
                        String[] gps;

                        for (int j=0; j<kawasan_gps.length; j++) {
                            // Entries that do not split into exactly two parts on ':' are skipped.
                            // A part that is not a number throws from parseDouble, and the outer
                            // catch then abandons the rest of the update.
                            gps = kawasan_gps[j].trim().split(":");

                            if (gps.length == 2) {
                                // The place name serves only as the Location's provider label;
                                // distanceTo returns metres from the device's position.
                                Location loc_dest = new Location(kawasan_zon[j].trim());
                                loc_dest.setLatitude(Double.parseDouble(gps[0]));
                                loc_dest.setLongitude(Double.parseDouble(gps[1]));

                                float distance = loc.distanceTo(loc_dest);

                                if (min_distance == 0) {
                                    min_distance = distance;
                                    kawasan_name = zon_name[i];
                                    tempat_name = kawasan_zon[j].trim();
                                    tempat_gps = kawasan_gps[j].trim();
                                    kod_kawasan = CariMasjidConstants.kod_kawasan_brunei[idx_negeri][i];

                                    settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                                    editor = settings.edit();
                                    editor.putInt("tempat_idx", j);
                                    editor.putInt("tempat_gps_idx", j);
                                    editor.putInt("kawasan_idx", i);
                                    editor.apply();
                                } else {
                                    if (distance < min_distance) {
                                        min_distance = distance;
                                        kawasan_name = zon_name[i];
                                        tempat_name = kawasan_zon[j].trim();
                                        tempat_gps = kawasan_gps[j].trim();
                                        kod_kawasan = CariMasjidConstants.kod_kawasan_brunei[idx_negeri][i];

                                        settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                                        editor = settings.edit();
                                        editor.putInt("tempat_idx", j);
                                        editor.putInt("tempat_gps_idx", j);
                                        editor.putInt("kawasan_idx", i);
                                        editor.apply();
                                    }
                                }
                            }
                        }
                    }
                }

                // Reads the zone code and place saved by an earlier run, so the code can tell a
                // change of zone from a move within the same zone.
                String kod_kawasan_x = settings.getString("kod_kawasan", "");
                String tempat_x = settings.getString("tempat", "");

                if (!kod_kawasan.isEmpty()) {
                    // Zone changed: the new zone is adopted only if the local waktusolat table
                    // already has rows for it.
                    if (!kod_kawasan_x.equals(kod_kawasan)) {
                        SolatDB solatdb = null;
                        boolean gotData = false;

                        try {
                            solatdb = new SolatDB(ctx);
                            SQLiteDatabase db = solatdb.getReadableDatabase();
                            // Only the row count is used; the selected columns are never read.
                            String rawQuery = "select imsak,subuh,syuruk,zohor,asar,maghrib,isya,tarikh,kawasan from waktusolat where kawasan='" + kod_kawasan + "'";
                            Cursor cur = db.rawQuery(rawQuery, null);
                            if (cur.getCount() > 0) {
                                gotData = true;
                            }
                            cur.close();
                            if (db != null)
                                db.close();
                        } catch (Exception e) {
                            // A database error leaves gotData false, so the network path below is
                            // taken instead.
                            e.printStackTrace();
                        } finally {
                            if (solatdb != null)
                                solatdb.close();
                        }

                        // If no place name was resolved, a changed zone is neither saved nor
                        // fetched.
                        if (!tempat_name.isEmpty()) {
                            if (gotData) {
                                SharedPreferences prefs = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor2 = prefs.edit();
                                // These five keys together form the current selection that the
                                // rest of the app reads.
                                editor2.putString("kod_kawasan", kod_kawasan);
                                editor2.putString("kawasan", kawasan_name);
                                editor2.putString("negeri", negeri_name);
                                editor2.putString("tempat", tempat_name);
                                editor2.putString("tempat_gps", tempat_gps);
                                editor2.apply();

                                // Refreshes the open main screen directly when SolatMain.mThis is
                                // set. Otherwise it asks ServiceReceiver to start its service
                                // through a broadcast.
                                if (SolatMain.mThis != null) {
                                    SolatMain.mThis.updateview();
                                } else {
                                    Intent intentx = new Intent(ctx, ServiceReceiver.class);
                                    intentx.setAction("com.pelrivex.waktusolat.lab.startService");
                                    ctx.sendBroadcast(intentx);
                                }

                                CariMasjidConstants.UpdateWidgetTask(ctx);
                            } else {
                                // With no local rows, the five values go to
                                // getJadualSolatBroadcast and are not saved here. Without a
                                // connected network nothing changes, so the next call still sees a
                                // different stored code and tries again.
                                if (isNetworkAvailable(ctx)) {
                                    CommunicationUtil.getJadualSolatBroadcast("brunei", new String[]{kod_kawasan, kawasan_name, negeri_name, tempat_name, tempat_gps}, ctx);
                                }
                            }
                        }
                    } else {
                        // Same zone: the place is updated only when one was stored before, it
                        // differs, and the new one is non-empty.
                        if (!tempat_x.isEmpty()) {
                            if (!tempat_x.equals(tempat_name)) {
                                if (!tempat_name.isEmpty()) {
                                    settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                                    editor = settings.edit();
                                    editor.putString("tempat", tempat_name);
                                    editor.putString("tempat_gps", tempat_gps);
                                    editor.apply();
                                }
                            }
                        }

                        // The request_travel flag is cleared only on this same-zone path, once the
                        // current zone is confirmed.
                        boolean is_travel = settings.getBoolean("request_travel", false);

                        if (is_travel) {
                            editor = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit();
                            editor.putBoolean("request_travel", false);
                            editor.apply();
                        }

                        // Refreshes on every same-zone call, even when nothing was rewritten.
                        if (SolatMain.mThis != null) {
                            SolatMain.mThis.updateview();
                        } else {
                            Intent intentx = new Intent(ctx, ServiceReceiver.class);
                            intentx.setAction("com.pelrivex.waktusolat.lab.startService");
                            ctx.sendBroadcast(intentx);
                        }

                        CariMasjidConstants.UpdateWidgetTask(ctx);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive substring tests map long Malaysian state names to short forms. For example,
     * "Federal Territory of Labuan" becomes "Labuan" and "Penang" becomes "Pulau Pinang". Any
     * other input is returned unchanged. A null input throws.
     */
    protected String validateLocation(String location) {
        if (location.toLowerCase().contains("federal territory of kuala lumpur")) {
            location = "Kuala Lumpur";
        } else if (location.toLowerCase().contains("federal territory of putrajaya")) {
            location = "Putrajaya";
        } else if (location.toLowerCase().contains("federal territory of labuan")) {
            location = "Labuan";
        } else if (location.toLowerCase().contains("pulau pinang") || location.toLowerCase().contains("penang")) {
            location = "Pulau Pinang";
        }
        return location;
    }

    /**
     * Reports true when either the mobile or the Wi-Fi network is in the CONNECTED state. Each
     * lookup is wrapped separately, so a type that throws, for example because getNetworkInfo
     * returned null, counts as not connected. A missing ConnectivityManager gives false.
     */
    private boolean isNetworkAvailable(Context ctx) {
        boolean mAvailable = false;

        ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conMan != null) {
            NetworkInfo.State mobile = null, wifi = null;

            try {
                mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            } catch (Exception e) {
            }

            try {
                wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            } catch (Exception e) {
            }

            boolean isMobile = false, isWifi = false;

            if (mobile != null && mobile == NetworkInfo.State.CONNECTED) {
                isMobile = true;
            }

            if (wifi != null && wifi == NetworkInfo.State.CONNECTED) {
                isWifi = true;
            }

            if (isWifi || isMobile) {
                mAvailable = true;
            }
        }

        return mAvailable;
    }

}

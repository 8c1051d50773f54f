/*
 * Stores downloaded prayer times, tazkirah entries and GPS location mappings in the SQLite
 * database behind SolatDB, and reads them back. Each write method pulls one array out of a parsed
 * JSON response, removes the rows it is about to replace and inserts one row per array element.
 * Each read method runs one query and turns the cursor into a boolean, a model or a list. Every
 * method builds its own SolatDB helper, opens the database and closes it in a finally block, so
 * calls share nothing but the database file. Caught errors are printed, not rethrown, and any rows
 * already written before the error stay in place.
 */
package com.pelrivex.waktusolat.lab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pelrivex.waktusolat.lab.solat.SolatDB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and is declared abstract, so it is used through the class name and
 * cannot be instantiated directly.
 */
public abstract class DBUtil {

    /**
     * Replaces one month of prayer times for a zone with the rows in the "solat" array, where m is
     * the month number and myear the year. Morning times with a two-character hour lose the first
     * character of it, and later times with a one-character hour go through Convert12to24. The
     * qibla direction is stored in colon form.
     */
    public static void doJadualSolatResult(JSONObject objDetail, String zoneid, int m, int myear, Context ctx) {
        SQLiteDatabase db = null;

        SolatDB hdb = new SolatDB(ctx);
        // The database is opened before the try block, so a failure to open reaches the caller and
        // the finally block never runs.
        db = hdb.getWritableDatabase();

        try {

            // getJSONArray throws JSONException when "solat" is absent or not an array; it is
            // caught below before anything has been deleted.
            JSONArray listArray = objDetail.getJSONArray("solat");

            // An empty array skips the delete, so the stored month is kept when the response has
            // no days.
            if (listArray != null && listArray.length() > 0) {

                // Two-digit month text for matching stored dates: m = 3 gives "03" and m = 11
                // stays "11". It has to match the padding String.format("%02d", m) puts into
                // tarikh below, or the delete would not find the old rows.
                String mth = Integer.toString(m);

                if (mth.length() == 1) {
                    mth = "0"+m;
                } else {
                    mth = Integer.toString(m);
                }

                // substr(tarikh,4,2) takes characters 4 and 5 of the stored text, which hold the
                // month when the day part is two characters wide: "07-03-..." yields "03". The
                // year is not part of the match, so this zone's rows for that month are removed
                // whatever year they carry.
                db.execSQL("delete from waktusolat where kawasan=? and substr(tarikh,4,2) = ? ", new Object[]{zoneid, mth});

                ContentValues obj = null;

                // Elements are written in array order, one row each.
                for (int i = 0; i < listArray.length(); i++) {

                    JSONObject forecast = listArray.getJSONObject(i);
                    // tarikh is the element's "date" text, then the zero-padded month, then the
                    // year: a date of "07" with m = 3 gives "07-03-" followed by myear. optString
                    // returns an empty string for an absent key, so an element without "date"
                    // produces a value starting with "-".
                    String date = forecast.optString("date") + "-" + String.format("%02d", m) + "-" + myear;
                    String imsak = forecast.optString("imsak");
                    String subuh = forecast.optString("subuh");
                    String syuruk = forecast.optString("syuruk");
                    String zohor = forecast.optString("zohor");
                    String asar = forecast.optString("asar");
                    String maghrib = forecast.optString("maghrib");
                    // The night time is read from the key "iswak" but stored in the isya column.
                    String isya = forecast.optString("iswak");
                    String kiblat = forecast.optString("direction");

                    // Turns the HTML degree, prime and double-prime entities into colons. For
                    // example, "292&#176; 30&#8242; 15&#8243;" becomes "292:30:15". The first two
                    // patterns include their trailing space, so a value without that space is left
                    // unchanged.
                    kiblat = kiblat.replaceAll("&#176; ",":").replaceAll("&#8242; ", ":").replaceAll("&#8243;", "");

                    // For the three morning times a two-character hour loses its first character:
                    // "05:42" splits into "05" and "42" and becomes "5:42". A one-character hour
                    // is left as it is. Only the first two parts are kept, so "05:42:10" also
                    // becomes "5:42".
                    String[] im = imsak.split(":");
                    if (im[0].length()==2){
                        imsak = im[0].substring(1)+":"+im[1];
                    }

                    String[] su = subuh.split(":");
                    if (su[0].length()==2){
                        subuh = su[0].substring(1)+":"+su[1];
                    }

                    String[] syu = syuruk.split(":");
                    if (syu[0].length()==2){
                        syuruk = syu[0].substring(1)+":"+syu[1];
                    }

                    // For the four later times only a one-character hour is converted: "1:15" is
                    // replaced by the result of CariMasjidConstants.Convert12to24, while "13:15"
                    // has a two-character hour and is stored unchanged.
                    String[] zoh = zohor.split(":");
                    if (zoh[0].length()==1){
                        zohor = CariMasjidConstants.Convert12to24(zohor);
                    }

                    String[] asr = asar.split(":");
                    if (asr[0].length()==1){
                        asar = CariMasjidConstants.Convert12to24(asar);
                    }

                    String[] mag = maghrib.split(":");
                    if (mag[0].length()==1){
                        maghrib = CariMasjidConstants.Convert12to24(maghrib);
                    }

                    String[] isy = isya.split(":");
                    if (isy[0].length()==1){
                        isya = CariMasjidConstants.Convert12to24(isya);
                    }

                    // A new ContentValues for each day, so no column value carries over from the
                    // previous element.
                    obj = new ContentValues();

                    obj.put("kawasan", zoneid);
                    obj.put("tarikh", date);
                    obj.put("imsak", imsak);
                    obj.put("subuh", subuh);
                    obj.put("syuruk", syuruk);
                    obj.put("zohor", zohor);
                    obj.put("asar", asar);
                    obj.put("maghrib", maghrib);
                    obj.put("isya", isya);
                    obj.put("direction", kiblat);

                    // insertOrThrow raises SQLException when the insert fails; the catch below
                    // then ends the loop, leaving the old month deleted and only the days inserted
                    // so far.
                    db.insertOrThrow("waktusolat", null, obj);

                }
            }


        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Follows the same steps and JSON keys as doJadualSolatResult and writes to the same
     * waktusolat table, so a call for a zone and month replaces what either method stored there
     * before.
     */
    public static void doJadualSolatOffsetResult(JSONObject objDetail, String zoneid, int m, int myear, Context ctx) {
        SQLiteDatabase db = null;

        SolatDB hdb = new SolatDB(ctx);
        db = hdb.getWritableDatabase();

        try {

            JSONArray listArray = objDetail.getJSONArray("solat");

            if (listArray != null && listArray.length() > 0) {

                String mth = Integer.toString(m);

                if (mth.length() == 1) {
                    mth = "0"+m;
                } else {
                    mth = Integer.toString(m);
                }

                // Same zone-and-month delete as doJadualSolatResult; it also matches rows written
                // by that method, because both build tarikh the same way.
                db.execSQL("delete from waktusolat where kawasan=? and substr(tarikh,4,2) = ? ", new Object[]{zoneid, mth});

                ContentValues obj = null;

                for (int i = 0; i < listArray.length(); i++) {

                    JSONObject forecast = listArray.getJSONObject(i);
                    String date = forecast.optString("date") + "-" + String.format("%02d", m) + "-" + myear;
                    String imsak = forecast.optString("imsak");
                    String subuh = forecast.optString("subuh");
                    String syuruk = forecast.optString("syuruk");
                    String zohor = forecast.optString("zohor");
                    String asar = forecast.optString("asar");
                    String maghrib = forecast.optString("maghrib");
                    String isya = forecast.optString("iswak");
                    String kiblat = forecast.optString("direction");

                    // Same entity-to-colon conversion of the direction as in doJadualSolatResult.
                    kiblat = kiblat.replaceAll("&#176; ",":").replaceAll("&#8242; ", ":").replaceAll("&#8243;", "");

                    // Same hour handling as doJadualSolatResult: morning times lose the first
                    // character of a two-character hour, and later times with a one-character hour
                    // go through Convert12to24.
                    String[] im = imsak.split(":");
                    if (im[0].length()==2){
                        imsak = im[0].substring(1)+":"+im[1];
                    }

                    String[] su = subuh.split(":");
                    if (su[0].length()==2){
                        subuh = su[0].substring(1)+":"+su[1];
                    }

                    String[] syu = syuruk.split(":");
                    if (syu[0].length()==2){
                        syuruk = syu[0].substring(1)+":"+syu[1];
                    }

                    String[] zoh = zohor.split(":");
                    if (zoh[0].length()==1){
                        zohor = CariMasjidConstants.Convert12to24(zohor);
                    }

                    String[] asr = asar.split(":");
                    if (asr[0].length()==1){
                        asar = CariMasjidConstants.Convert12to24(asar);
                    }

                    String[] mag = maghrib.split(":");
                    if (mag[0].length()==1){
                        maghrib = CariMasjidConstants.Convert12to24(maghrib);
                    }

                    String[] isy = isya.split(":");
                    if (isy[0].length()==1){
                        isya = CariMasjidConstants.Convert12to24(isya);
                    }

                    obj = new ContentValues();

                    obj.put("kawasan", zoneid);
                    obj.put("tarikh", date);
                    obj.put("imsak", imsak);
                    obj.put("subuh", subuh);
                    obj.put("syuruk", syuruk);
                    obj.put("zohor", zohor);
                    obj.put("asar", asar);
                    obj.put("maghrib", maghrib);
                    obj.put("isya", isya);
                    obj.put("direction", kiblat);

                    // A failed insert throws SQLException, ends the loop at this day and leaves
                    // the days before it in the table.
                    db.insertOrThrow("waktusolat", null, obj);

                }
            }


        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Variant that also reads and stores a dhuha time, takes the night time from "isyak" instead
     * of "iswak", and puts no value into the direction column. Month replacement and time handling
     * are otherwise the same as in doJadualSolatResult.
     */
    public static void doJadualSolatBruneiResult(JSONObject objDetail, String zoneid, int m, int myear, Context ctx) {
        SQLiteDatabase db = null;

        SolatDB hdb = new SolatDB(ctx);
        db = hdb.getWritableDatabase();

        try {

            JSONArray listArray = objDetail.getJSONArray("solat");

            if (listArray != null && listArray.length() > 0) {

                String mth = Integer.toString(m);

                if (mth.length() == 1) {
                    mth = "0"+m;
                } else {
                    mth = Integer.toString(m);
                }

                // Clears this zone's rows for the month before the new days are inserted, using
                // the same substr match on tarikh.
                db.execSQL("delete from waktusolat where kawasan=? and substr(tarikh,4,2) = ? ", new Object[]{zoneid, mth});

                ContentValues obj = null;

                for (int i = 0; i < listArray.length(); i++) {

                    JSONObject forecast = listArray.getJSONObject(i);
                    String date = forecast.optString("date") + "-" + String.format("%02d", m) + "-" + myear;
                    String imsak = forecast.optString("imsak");
                    String subuh = forecast.optString("subuh");
                    String syuruk = forecast.optString("syuruk");
                    // dhuha is read here and trimmed below like the morning times.
                    String dhuha = forecast.optString("dhuha");
                    String zohor = forecast.optString("zohor");
                    String asar = forecast.optString("asar");
                    String maghrib = forecast.optString("maghrib");
                    String isya = forecast.optString("isyak");

                    String[] im = imsak.split(":");
                    if (im[0].length()==2){
                        imsak = im[0].substring(1)+":"+im[1];
                    }

                    String[] su = subuh.split(":");
                    if (su[0].length()==2){
                        subuh = su[0].substring(1)+":"+su[1];
                    }

                    String[] syu = syuruk.split(":");
                    if (syu[0].length()==2){
                        syuruk = syu[0].substring(1)+":"+syu[1];
                    }

                    // dhuha gets the same two-character-hour trimming as imsak, subuh and syuruk:
                    // "07:05" becomes "7:05".
                    String[] dh = dhuha.split(":");
                    if (dh[0].length()==2){
                        dhuha = dh[0].substring(1)+":"+dh[1];
                    }

                    String[] zoh = zohor.split(":");
                    if (zoh[0].length()==1){
                        zohor = CariMasjidConstants.Convert12to24(zohor);
                    }

                    String[] asr = asar.split(":");
                    if (asr[0].length()==1){
                        asar = CariMasjidConstants.Convert12to24(asar);
                    }

                    String[] mag = maghrib.split(":");
                    if (mag[0].length()==1){
                        maghrib = CariMasjidConstants.Convert12to24(maghrib);
                    }

                    String[] isya2 = isya.split(":");
                    if (isya2[0].length()==1){
                        isya = CariMasjidConstants.Convert12to24(isya);
                    }

                    obj = new ContentValues();

                    obj.put("kawasan", zoneid);
                    obj.put("tarikh", date);
                    obj.put("imsak", imsak);
                    obj.put("subuh", subuh);
                    obj.put("syuruk", syuruk);
                    // Only these two variants put a dhuha value into the row.
                    obj.put("dhuha", dhuha);
                    obj.put("zohor", zohor);
                    obj.put("asar", asar);
                    obj.put("maghrib", maghrib);
                    obj.put("isya", isya);

                    db.insertOrThrow("waktusolat", null, obj);

                }
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Variant that reads the night time from "isyak", stores no dhuha, and writes an empty string
     * to the direction column instead of leaving it out.
     */
    public static void doJadualSolatSingaporeResult(JSONObject objDetail, String zoneid, int m, int myear, Context ctx) {
        SQLiteDatabase db = null;

        SolatDB hdb = new SolatDB(ctx);
        db = hdb.getWritableDatabase();

        try {

            JSONArray listArray = objDetail.getJSONArray("solat");

            if (listArray != null && listArray.length() > 0) {

                String mth = Integer.toString(m);

                if (mth.length() == 1) {
                    mth = "0"+m;
                } else {
                    mth = Integer.toString(m);
                }

                // Same zone-and-month delete as the other prayer-time methods, so rows of any
                // variant for this zone and month are removed.
                db.execSQL("delete from waktusolat where kawasan=? and substr(tarikh,4,2) = ?", new Object[]{zoneid, mth});

                ContentValues obj = null;

                for (int i = 0; i < listArray.length(); i++) {

                    JSONObject forecast = listArray.getJSONObject(i);
                    String date = forecast.optString("date") + "-" + String.format("%02d", m) + "-" + myear;
                    String imsak = forecast.optString("imsak");
                    String subuh = forecast.optString("subuh");
                    String syuruk = forecast.optString("syuruk");
                    String zohor = forecast.optString("zohor");
                    String asar = forecast.optString("asar");
                    String maghrib = forecast.optString("maghrib");
                    String isya = forecast.optString("isyak");

                    String[] im = imsak.split(":");
                    if (im[0].length()==2){
                        imsak = im[0].substring(1)+":"+im[1];
                    }

                    String[] su = subuh.split(":");
                    if (su[0].length()==2){
                        subuh = su[0].substring(1)+":"+su[1];
                    }

                    String[] syu = syuruk.split(":");
                    if (syu[0].length()==2){
                        syuruk = syu[0].substring(1)+":"+syu[1];
                    }

                    String[] zo = zohor.split(":");
                    if (zo[0].length()==1){
                        zohor = CariMasjidConstants.Convert12to24(zohor);
                    }

                    String[] as = asar.split(":");
                    if (as[0].length()==1) {
                        asar = CariMasjidConstants.Convert12to24(asar);
                    }

                    String[] mg = maghrib.split(":");
                    if (mg[0].length()==1){
                        maghrib = CariMasjidConstants.Convert12to24(maghrib);
                    }

                    String[] isy = isya.split(":");
                    if (isy[0].length()==1){
                        isya = CariMasjidConstants.Convert12to24(isya);
                    }

                    obj = new ContentValues();

                    obj.put("kawasan", zoneid);
                    obj.put("tarikh", date);
                    obj.put("imsak", imsak);
                    obj.put("subuh", subuh);
                    obj.put("syuruk", syuruk);
                    obj.put("zohor", zohor);
                    obj.put("asar", asar);
                    obj.put("maghrib", maghrib);
                    obj.put("isya", isya);
                    // An empty direction string is written, so these rows hold text in that column
                    // and not a converted qibla value.
                    obj.put("direction", "");

                    db.insertOrThrow("waktusolat", null, obj);

                }


            }


        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Same fields and handling as doJadualSolatBruneiResult: dhuha is stored, the night time comes
     * from "isyak", and no direction value is written.
     */
    public static void doJadualSolatIndonesiaResult(JSONObject objDetail, String zoneid, int m, int myear, Context ctx) {
        SQLiteDatabase db = null;

        SolatDB hdb = new SolatDB(ctx);
        db = hdb.getWritableDatabase();

        try {

            JSONArray listArray = objDetail.getJSONArray("solat");

            if (listArray != null && listArray.length() > 0) {

                String mth = Integer.toString(m);

                if (mth.length() == 1) {
                    mth = "0"+m;
                } else {
                    mth = Integer.toString(m);
                }

                // Clears this zone's rows for the month first, matching on the month part of
                // tarikh as in the other variants.
                db.execSQL("delete from waktusolat where kawasan=? and substr(tarikh,4,2) = ?", new Object[]{zoneid, mth});

                ContentValues obj = null;

                for (int i = 0; i < listArray.length(); i++) {

                    JSONObject forecast = listArray.getJSONObject(i);
                    String date = forecast.optString("date") + "-" + String.format("%02d", m) + "-" + myear;
                    String imsak = forecast.optString("imsak");
                    String subuh = forecast.optString("subuh");
                    String syuruk = forecast.optString("syuruk");
                    String dhuha = forecast.optString("dhuha");
                    String zohor = forecast.optString("zohor");
                    String asar = forecast.optString("asar");
                    String maghrib = forecast.optString("maghrib");
                    String isya = forecast.optString("isyak");

                    String[] im = imsak.split(":");
                    if (im[0].length()==2){
                        imsak = im[0].substring(1)+":"+im[1];
                    }

                    String[] su = subuh.split(":");
                    if (su[0].length()==2){
                        subuh = su[0].substring(1)+":"+su[1];
                    }

                    String[] syu = syuruk.split(":");
                    if (syu[0].length()==2){
                        syuruk = syu[0].substring(1)+":"+syu[1];
                    }

                    // dhuha is trimmed like the morning times: a two-character hour loses its
                    // first character.
                    String[] dh = dhuha.split(":");
                    if (dh[0].length()==2){
                        dhuha = dh[0].substring(1)+":"+dh[1];
                    }

                    String[] zoh = zohor.split(":");
                    if (zoh[0].length()==1){
                        zohor = CariMasjidConstants.Convert12to24(zohor);
                    }

                    String[] asr = asar.split(":");
                    if (asr[0].length()==1){
                        asar = CariMasjidConstants.Convert12to24(asar);
                    }

                    String[] mag = maghrib.split(":");
                    if (mag[0].length()==1){
                        maghrib = CariMasjidConstants.Convert12to24(maghrib);
                    }

                    String[] isy = isya.split(":");
                    if (isy[0].length()==1){
                        isya = CariMasjidConstants.Convert12to24(isya);
                    }

                    obj = new ContentValues();

                    obj.put("kawasan", zoneid);
                    obj.put("tarikh", date);
                    obj.put("imsak", imsak);
                    obj.put("subuh", subuh);
                    obj.put("syuruk", syuruk);
                    obj.put("dhuha", dhuha);
                    obj.put("zohor", zohor);
                    obj.put("asar", asar);
                    obj.put("maghrib", maghrib);
                    obj.put("isya", isya);

                    // One row per element; a failed insert ends the loop with the earlier days
                    // already stored.
                    db.insertOrThrow("waktusolat", null, obj);

                }

            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Replaces the tazkirah rows for one id with the elements of the "tazkirah" array. Every
     * inserted row gets the same id, parsed from the id argument, and today's date as tarikh, so a
     * two-element response leaves two rows sharing that id. A non-numeric id makes
     * Integer.parseInt throw NumberFormatException, which neither catch handles, so it reaches the
     * caller after the delete has run.
     */
    public static void doTazkirahResult(JSONObject objDetail, String id, Context ctx) {
        SQLiteDatabase db = null;

        SolatDB hdb = new SolatDB(ctx);
        db = hdb.getWritableDatabase();

        try {

            JSONArray listArray = objDetail.getJSONArray("tazkirah");


            // An empty array skips the delete, so the stored entries for this id are kept.
            if (listArray != null && listArray.length() > 0) {

                // The id text is joined into the statement, so it has to be numeric; other text
                // makes execSQL throw SQLException, which is caught, and nothing is inserted.
                db.execSQL("delete from tazkirah where id="+id);

                ContentValues obj = null;

                for (int i = 0; i < listArray.length(); i++) {

                    JSONObject forecast = listArray.getJSONObject(i);
                    String title = forecast.optString("title");
                    String desc = forecast.optString("description");

                    // The stamp is today's date in the device's default time zone as yyyy-MM-dd,
                    // the exact text gotTazkirahToday compares against and the form date() in
                    // getTazkirah can parse.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    Date dateobj = new Date();

                    obj = new ContentValues();

                    obj.put("id", Integer.parseInt(id));
                    obj.put("title", title);
                    obj.put("description", desc);
                    obj.put("tarikh", formatter.format(dateobj));

                    db.insertOrThrow("tazkirah", null, obj);

                }
            }


        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Upserts each element of the "tazkirah" array by its own "id" field: the row with that id is
     * deleted and a new one is inserted, stamped with today's date. Rows whose ids are not in the
     * response are left alone, and if an id appears twice only the row from the last such element
     * remains.
     */
    public static void doTazkirahTodayResult(JSONObject objDetail, Context ctx) {
        SQLiteDatabase db = null;

        SolatDB hdb = new SolatDB(ctx);
        db = hdb.getWritableDatabase();

        try {

            JSONArray listArray = objDetail.getJSONArray("tazkirah");


            if (listArray != null && listArray.length() > 0) {

                ContentValues obj = null;

                for (int i = 0; i < listArray.length(); i++) {

                    JSONObject forecast = listArray.getJSONObject(i);
                    String id = forecast.optString("id");
                    String title = forecast.optString("title");
                    String desc = forecast.optString("description");

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    Date dateobj = new Date();

                    obj = new ContentValues();

                    // parseInt runs before the delete, so an element with an absent or non-numeric
                    // id throws NumberFormatException before its old row is touched; that
                    // exception is not caught here and ends the method.
                    obj.put("id", Integer.parseInt(id));
                    obj.put("title", title);
                    obj.put("description", desc);
                    obj.put("tarikh", formatter.format(dateobj));

                    // Removing every row with this id first leaves only the newly inserted row for
                    // it once the insert succeeds.
                    db.delete("tazkirah", "id=?",new String[]{id});
                    db.insertOrThrow("tazkirah", null, obj);

                }
            }


        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns true when no tazkirah row has the given id. empty starts as true, so an error while
     * opening or querying is also reported as empty.
     */
    public static boolean isTableTazkirahEmpty(int id, Context ctx) {

        SQLiteDatabase db = null;

        boolean empty = true;

        try {
            SolatDB announcementDB = new SolatDB(ctx);
            db = announcementDB.getReadableDatabase();

            // id is an int, so the concatenation always yields a numeric literal.
            String sql = "select * from tazkirah where id = " + id;

            Cursor cursorwaktu = db.rawQuery(sql, null);
            if (cursorwaktu.getCount() > 0) {
                empty = false;
            }
            cursorwaktu.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }

        return empty;
    }

    /**
     * Returns true when the tazkirah table has no rows at all; as in isTableTazkirahEmpty, a
     * failed query also yields true.
     */
    public static boolean isTableTazkirahNothing(Context ctx) {

        SQLiteDatabase db = null;

        boolean empty = true;

        try {
            SolatDB announcementDB = new SolatDB(ctx);
            db = announcementDB.getReadableDatabase();

            String sql = "select * from tazkirah";

            Cursor cursorwaktu = db.rawQuery(sql, null);
            if (cursorwaktu.getCount() > 0) {
                empty = false;
            }
            cursorwaktu.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }

        return empty;
    }

    /**
     * Returns true when any tazkirah row is stamped with today's date. The match is exact text
     * equality, so it depends on rows having been written with the same yyyy-MM-dd pattern and
     * default time zone used here. Any error returns false.
     */
    public static boolean gotTazkirahToday(Context ctx) {

        SQLiteDatabase db = null;

        boolean found = false;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();

        try {
            SolatDB announcementDB = new SolatDB(ctx);
            db = announcementDB.getReadableDatabase();

            String sql = "select * from tazkirah where tarikh = '"+formatter.format(date)+"'";

            Cursor cursorwaktu = db.rawQuery(sql, null);
            if (cursorwaktu.getCount() > 0) {
                found = true;
            }
            cursorwaktu.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }

        return found;
    }

    /**
     * Loads the tazkirah with the given id, or returns null when there is none or the query fails.
     * Columns are read by position (0 id, 1 title, 2 description, 3 tarikh), so this depends on
     * the table's column order. doTazkirahResult can store several rows under one id; the loop
     * then keeps replacing object, and the last row returned wins.
     */
    public static TazkirahModel getTazkirahDetail(int id, Context ctx) {
        SQLiteDatabase db = null;
        TazkirahModel object = null;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            SolatDB announcementDB = new SolatDB(ctx);
            db = announcementDB.getReadableDatabase();

            String sql = "select * from tazkirah where id = "+id;

            Cursor cursorwaktu = db.rawQuery(sql, null);
            if (cursorwaktu.getCount() > 0) {
                // Putting the cursor before the first row lets the moveToNext loop visit every
                // row, starting with the first.
                cursorwaktu.moveToPosition(-1);

                while (cursorwaktu.moveToNext()) {
                    object = new TazkirahModel();
                    object.setId(cursorwaktu.getInt(0));
                    object.setTitle(cursorwaktu.getString(1));
                    object.setDesc(cursorwaktu.getString(2));
                    object.setTarikh(cursorwaktu.getString(3));
                }
            }
            cursorwaktu.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }

        return object;
    }

    /**
     * Returns all tazkirah rows, newest tarikh first, read by column position as in
     * getTazkirahDetail. The list is empty when there are no rows, and after an exception it holds
     * the rows added before it.
     */
    public static ArrayList<TazkirahModel> getTazkirah(Context ctx) {
        SQLiteDatabase db = null;
        ArrayList<TazkirahModel> lst = new ArrayList<>();
        TazkirahModel object = null;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            SolatDB announcementDB = new SolatDB(ctx);
            db = announcementDB.getReadableDatabase();

            // date(tarikh) parses the stored yyyy-MM-dd text, so the order is by calendar date.
            String sql = "select * from tazkirah order by date(tarikh) desc";

            Cursor cursorwaktu = db.rawQuery(sql, null);
            if (cursorwaktu.getCount() > 0) {
                cursorwaktu.moveToPosition(-1);

                while (cursorwaktu.moveToNext()) {
                    object = new TazkirahModel();
                    object.setId(cursorwaktu.getInt(0));
                    object.setTitle(cursorwaktu.getString(1));
                    object.setDesc(cursorwaktu.getString(2));
                    object.setTarikh(cursorwaktu.getString(3));
                    lst.add(object);
                }
            }
            cursorwaktu.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }

        return lst;
    }

    /**
     * Removes every tazkirah row with the given id; an id with no rows changes nothing. Errors are
     * printed and not passed on.
     */
    public static void deleteTazkirah(int id, Context ctx) {
        SQLiteDatabase db = null;
        try {
            SolatDB announcementDB = new SolatDB(ctx);
            db = announcementDB.getReadableDatabase();

            String sql = "delete from tazkirah where id = "+id;

            db.execSQL(sql);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Caps the number of waktusolatlog rows for one masa value. Only rows of the given type are
     * counted, so each type is trimmed on its own: with 1001 rows of a type, the 500 with the
     * lowest _id are deleted and 501 remain, while exactly 1000 rows trigger nothing. The method
     * never inserts log rows itself.
     */
    public static void checkTableLogLimit (Context ctx, String type) {
        SQLiteDatabase db = null;

        try {
            SolatDB helpdeskDB = new SolatDB(ctx);
            db = helpdeskDB.getWritableDatabase();

            String sql = "select _id from waktusolatlog where masa = ?";

            Cursor cursorwaktu = db.rawQuery(sql, new String[]{type});
            if (cursorwaktu.getCount() > 0) {

                // keep the log bounded: drop the 500 oldest entries once there are more than 1000
                if (cursorwaktu.getCount() > 1000) {

                    // The subquery picks the 500 lowest _id values within the same masa, so rows
                    // of other types are never removed here.
                    db.execSQL("delete from waktusolatlog where _id IN (select _id from waktusolatlog where masa=? order by _id asc LIMIT 500)", new Object[]{type});
                }
            }
            cursorwaktu.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Merges the "gpsmapping" array into the gpsmapping table by _id: for each element the row
     * with that id is deleted and a new one inserted. Rows not in the response stay, and an empty
     * array changes nothing. An absent or non-numeric "id" makes parseInt throw
     * NumberFormatException, which is not caught here and stops the merge at that element, with
     * earlier elements already written.
     */
    public static void doGpsMappingResult(JSONObject objDetail, Context ctx) {
        SQLiteDatabase db = null;

        SolatDB hdb = new SolatDB(ctx);
        db = hdb.getWritableDatabase();

        try {

            JSONArray listArray = objDetail.getJSONArray("gpsmapping");


            if (listArray != null && listArray.length() > 0) {


                ContentValues obj = null;

                for (int i = 0; i < listArray.length(); i++) {

                    JSONObject forecast = listArray.getJSONObject(i);
                    String id = forecast.optString("id");
                    String location = forecast.optString("location");
                    String maplocation = forecast.optString("maplocation");

                    obj = new ContentValues();

                    obj.put("_id", Integer.parseInt(id));
                    obj.put("location", location);
                    obj.put("maplocation", maplocation);

                    // Deleting the row with this _id first means the table ends with one row for
                    // it after the insert.
                    db.delete("gpsmapping", "_id=?",new String[]{id});

                    db.insertOrThrow("gpsmapping", null, obj);

                }
            }


        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns every gpsmapping row as a GpsMappingModel, reading columns by position (0 _id, 1
     * location, 2 maplocation). An empty table or a failed query gives an empty list.
     */
    public static ArrayList<GpsMappingModel> getGpsMapping(Context ctx) {
        SQLiteDatabase db = null;
        ArrayList<GpsMappingModel> lst = new ArrayList<>();
        GpsMappingModel object = null;

        try {
            SolatDB announcementDB = new SolatDB(ctx);
            db = announcementDB.getReadableDatabase();

            String sql = "select * from gpsmapping";

            Cursor cursorwaktu = db.rawQuery(sql, null);
            if (cursorwaktu.getCount() > 0) {
                cursorwaktu.moveToPosition(-1);

                while (cursorwaktu.moveToNext()) {
                    object = new GpsMappingModel();
                    object.setId(cursorwaktu.getInt(0));
                    object.setLocation(cursorwaktu.getString(1));
                    object.setMappingLocation(cursorwaktu.getString(2));
                    lst.add(object);
                }
            }
            cursorwaktu.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }

        return lst;
    }

    /**
     * Returns true when gpsmapping has no rows, and also when any step throws, because empty
     * starts as true. The result is set by the first query alone.
     */
    public static boolean isTableGpsMappingEmpty(Context ctx) {

        SQLiteDatabase db = null;

        boolean empty = true;

        try {
            SolatDB helpdeskDB = new SolatDB(ctx);
            db = helpdeskDB.getReadableDatabase();

            String sql = "select * from gpsmapping";

            Cursor cursorwaktu = db.rawQuery(sql, null);
            if (cursorwaktu.getCount() > 0) {
                empty = false;
            }

            String sql2 = "select substr(tarikh,4,2) from waktusolat";

            // the month values are read but not used
            Cursor cursor2 = db.rawQuery(sql2, null);
            if (cursor2.getCount() > 0) {
                cursor2.moveToPosition(-1);

                while (cursor2.moveToNext()) {
                    cursor2.getString(0);
                }


            }

            cursorwaktu.close();
            cursor2.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }

        return empty;
    }

    /**
     * Deletes the gpsmapping row with the given _id, passed as a bound argument, so any text is
     * accepted and an id with no row deletes nothing. The database is opened before the try, so a
     * failure to open reaches the caller.
     */
    public static void deleteGpsMapping(String id, Context ctx) {

        SolatDB hdb = new SolatDB(ctx);
        SQLiteDatabase db = hdb.getWritableDatabase();
        try {
            db.delete("gpsmapping", "_id=?",new String[]{id});

        } catch (SQLException ex) {
            ex.printStackTrace();

        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


}

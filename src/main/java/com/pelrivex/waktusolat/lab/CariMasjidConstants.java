/*
 * Every member is static, so callers use the class name and share no instance state. A country
 * string picks one of four sets of parallel zone tables, and the SharedPreferences file
 * "MyPrefsFile" supplies the saved zone code, country and indices. Times are passed around as
 * "H:mm" strings. JadualSolatWorld computes a month of rows with getPrayerTimes and writes them to
 * the waktusolat table, keyed by a dd-MM-yyyy date and a zone code. getWaktuRow, getTodayColumn
 * and the next-alarm and next-reminder searches read those rows back through toMinutes. Theme
 * names map to drawables and colours by one shared index, and widget refreshes go out as update
 * broadcasts.
 */
package com.pelrivex.waktusolat.lab;

import android.app.ActionBar;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.photo.PhotoItem;
import com.pelrivex.waktusolat.lab.solat.PrefsLocation;
import com.pelrivex.waktusolat.lab.solat.PrefsProvider;
import com.pelrivex.waktusolat.lab.solat.SolatDB;
import com.pelrivex.waktusolat.lab.solat.SolatMain;
import com.pelrivex.waktusolat.lab.solat.SolatWidget;
import com.pelrivex.waktusolat.lab.solat.SolatWidget2;
import com.pelrivex.waktusolat.lab.solat.SolatWidget3;
import com.pelrivex.waktusolat.lab.solat.SolatWidget4;
import com.pelrivex.waktusolat.lab.solat.SolatWidget5;
import com.pelrivex.waktusolat.lab.solat.SolatWidget6;
import com.pelrivex.waktusolat.lab.solat.SolatWidget7;
import com.pelrivex.waktusolat.lab.solat.SolatWidget8;
import com.pelrivex.waktusolat.lab.solat.SolatWidget9;
import com.pelrivex.waktusolat.lab.solat.Utils;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shared constants and helpers: the zone tables of the four countries, time and date helpers,
 * the theme colours, the widget refresh, the log and the on-device prayer time calculation.
 */
public class CariMasjidConstants {

	/**
	 * Log tag for the Log.d calls in Convert24to12, UpdateWidgetTask and insertLog.
	 */
	private static final String TAG = "CariMasjidConstants";

	public static ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();

	/*
	 * Zone tables. For each country the four tables are parallel: a state, its zones, and per zone
	 * its places joined by ", ", the zone code, and one "lat:lon" per place joined by ", ".
	 */

	public static String[] negara = { "Brunei", "Indonesia", "Malaysia", "Singapore" };

	/**
	 * Index n here is row n of nama_kawasan, kod_kawasan and gps_kawasan. Within a row, index k
	 * names the same zone in all three, so an edit to one table must be made at the same position
	 * in the others.
	 */
	public static String[] negeri = { "Johor", "Kedah", "Kelantan", "Melaka", "Negeri Sembilan",
			"Pahang", "Perak", "Perlis", "Pulau Pinang", "Sabah", "Sarawak",
			"Selangor, KL dan Putrajaya", "Terengganu", "Labuan" };

	public static String[][] nama_kawasan = {
			{ "Pulau Aur, Pulau Pemanggil", "Johor Bahru, Kota Tinggi, Mersing",
					"Kluang, Pontian", "Batu Pahat, Muar, Segamat" },
			{ "Kota Setar, Jitra, Pokok Sena", "Sungai Petani, Yan, Pendang", "Langkawi" },
			{ "Kota Bharu, Bachok, Pasir Mas, Tumpat", "Gua Musang, Jeli" },
			{ "Melaka, Alor Gajah, Jasin" },
			{ "Tampin, Bahau", "Seremban, Port Dickson, Kuala Pilah" },
			{ "Pulau Tioman", "Kuantan, Pekan", "Temerloh, Jerantut, Maran", "Cameron Highlands, Bentong" },
			{ "Ipoh, Kuala Kangsar, Batu Gajah", "Teluk Intan, Lumut, Tapah", "Taiping, Parit Buntar" },
			{ "Kangar, Padang Besar, Arau" },
			{ "George Town, Butterworth, Bukit Mertajam" },
			{ "Sandakan, Kinabatangan", "Lahad Datu, Semporna", "Tawau, Kunak", "Kota Kinabalu, Penampang, Papar" },
			{ "Miri, Bintulu", "Sibu, Mukah, Kanowit", "Kuching, Bau, Lundu" },
			{ "Gombak, Petaling Jaya, Sepang, Kajang, Kuala Kubu Bharu, Shah Alam",
					"Kuala Selangor, Sabak Bernam", "Kuala Lumpur, Putrajaya, Klang" },
			{ "Kuala Terengganu, Marang", "Besut, Setiu", "Kemaman, Dungun" },
			{ "Labuan" } };

	public static String[][] kod_kawasan = {
			{ "jhr01", "jhr02", "jhr03", "jhr04" },
			{ "kdh01", "kdh02", "kdh05" },
			{ "ktn01", "ktn03" },
			{ "mlk01" },
			{ "ngs01", "ngs02" },
			{ "phg01", "phg02", "phg03", "phg06" },
			{ "prk02", "prk05", "prk06" },
			{ "pls01" },
			{ "png01" },
			{ "sbh01", "sbh03", "sbh04", "sbh07" },
			{ "swk02", "swk04", "swk08" },
			{ "sgr01", "sgr02", "sgr03" },
			{ "trg01", "trg02", "trg04" },
			{ "wly02" } };

	/**
	 * Each entry holds one "lat:lon" per place of the matching nama_kawasan entry, in the same
	 * order, because getTempatGps picks a place by its position after splitting on ", ".
	 */
	public static String[][] gps_kawasan = {
			{ "2.4500:104.5200, 2.5800:104.3300", "1.4927:103.7414, 1.7381:103.8999, 2.4312:103.8405",
					"2.0301:103.3185, 1.4866:103.3896", "1.8548:102.9325, 2.0442:102.5689, 2.5148:102.8158" },
			{ "6.1248:100.3678, 6.2667:100.4167, 6.1667:100.5167", "5.6470:100.4877, 5.8000:100.3833, 5.9833:100.4833",
					"6.3500:99.8000" },
			{ "6.1254:102.2381, 6.0667:102.4000, 6.0493:102.1399, 6.1978:102.1710", "4.8823:101.9644, 5.7000:101.8333" },
			{ "2.1896:102.2501, 2.3804:102.2089, 2.3096:102.4281" },
			{ "2.4701:102.2302, 2.7167:102.4000", "2.7297:101.9381, 2.5228:101.7959, 2.7389:102.2487" },
			{ "2.7903:104.1686", "3.8077:103.3260, 3.4922:103.3897", "3.4500:102.4167, 3.9360:102.3626, 3.5833:102.7667",
					"4.4718:101.3767, 3.5222:101.9086" },
			{ "4.5975:101.0901, 4.7731:100.9417, 4.4694:101.0417", "4.0259:101.0213, 4.2333:100.6333, 4.1972:101.2611",
					"4.8500:100.7333, 5.1256:100.4936" },
			{ "6.4414:100.1986, 6.6614:100.3217, 6.4297:100.2697" },
			{ "5.4141:100.3288, 5.3991:100.3638, 5.3631:100.4667" },
			{ "5.8402:118.1179, 5.5500:118.2000", "5.0268:118.3270, 4.4794:118.6111", "4.2448:117.8912, 4.6833:118.2500",
					"5.9804:116.0735, 5.9333:116.1167, 5.7333:115.9333" },
			{ "4.3995:113.9914, 3.1667:113.0333", "2.2873:111.8305, 2.8988:112.0914, 2.1000:112.1500",
					"1.5533:110.3592, 1.4167:110.1500, 1.6667:109.8500" },
			{ "3.2667:101.6833, 3.1073:101.6067, 2.6833:101.7500, 2.9927:101.7909, 3.5667:101.6500, 3.0733:101.5185",
					"3.3500:101.2500, 3.7667:100.9833", "3.1390:101.6869, 2.9264:101.6964, 3.0449:101.4456" },
			{ "5.3296:103.1370, 5.2056:103.2059", "5.8333:102.5500, 5.6667:102.7333", "4.2333:103.4167, 4.7667:103.4167" },
			{ "5.2831:115.2308" } };

	public static String[] negeri_brunei = { "Brunei-Muara", "Belait", "Temburong", "Tutong" };

	public static String[][] nama_kawasan_brunei = {
			{ "Bandar Seri Begawan" }, { "Kuala Belait" }, { "Bangar" }, { "Tutong" } };

	public static String[][] kod_kawasan_brunei = { { "b01" }, { "b02" }, { "b03" }, { "b04" } };

	public static String[][] gps_kawasan_brunei = {
			{ "4.930028:114.949951" }, { "4.5833:114.2333" },
			{ "4.7089:115.0739" }, { "4.8029:114.6492" } };

	public static String[] negeri_indonesia = { "Aceh", "Bali", "Bangka-Belitung", "Banten", "Bengkulu",
			"Gorontalo", "Jakarta", "Jambi", "Jawa Barat", "Jawa Tengah", "Jawa Timur", "Kalimantan Barat",
			"Kalimantan Selatan", "Kalimantan Tengah", "Kalimantan Timur", "Kalimantan Utara (North Kalimantan)", "Kepulauan Riau (Riau Islands)",
			"Lampung", "Maluku", "Maluku Utara", "Nusa Tenggara Barat", "Nusa Tenggara Timur", "Papua",
			"Papua Barat", "Riau", "Sulawesi Barat", "Sulawesi Selatan", "Sulawesi Tengah", "Sulawesi Tenggara (Southeast Sulawesi)",
			"Sulawesi Utara", "Sumatera Barat", "Sumatera Selatan", "Sumatera Utara", "Yogyakarta (Special Region of Yogyakarta)" };

	public static String[][] nama_kawasan_indonesia = {
			{ "Banda Aceh, Lhokseumawe" }, { "Denpasar, Singaraja" }, { "Pangkal Pinang, Tanjung Pandan" },
			{ "Serang, Tangerang" }, { "Bengkulu" }, { "Gorontalo" }, { "Jakarta" }, { "Jambi" },
			{ "Bandung, Bogor, Bekasi" }, { "Semarang, Surakarta" }, { "Surabaya, Malang" }, { "Pontianak" },
			{ "Banjarmasin" }, { "Palangkaraya" }, { "Samarinda, Balikpapan" }, { "Tanjung Selor" },
			{ "Tanjung Pinang, Batam" }, { "Bandar Lampung" }, { "Ambon" }, { "Ternate, Sofifi" },
			{ "Mataram" }, { "Kupang" }, { "Jayapura" }, { "Manokwari" }, { "Pekanbaru" }, { "Mamuju" },
			{ "Makassar" }, { "Palu" }, { "Kendari" }, { "Manado" }, { "Padang" }, { "Palembang" },
			{ "Medan" }, { "Yogyakarta" } };

	public static String[][] kod_kawasan_indonesia = {
			{ "301" }, { "302" }, { "303" }, { "304" }, { "305" }, { "306" }, { "308" }, { "309" }, { "310" },
			{ "311" }, { "312" }, { "313" }, { "314" }, { "315" }, { "316" }, { "317" }, { "318" }, { "319" },
			{ "320" }, { "321" }, { "322" }, { "323" }, { "324" }, { "325" }, { "326" }, { "327" }, { "328" },
			{ "329" }, { "330" }, { "331" }, { "332" }, { "333" }, { "334" }, { "335" } };

	public static String[][] gps_kawasan_indonesia = {
			{ "5.5483:95.3238, 5.1801:97.1507" }, { "-8.6705:115.2126, -8.1120:115.0882" },
			{ "-2.1316:106.1169, -2.7500:107.6500" }, { "-6.1200:106.1503, -6.1783:106.6319" }, { "-3.8004:102.2655" },
			{ "0.5435:123.0568" }, { "-6.180000:106.830000" }, { "-1.6101:103.6131" },
			{ "-6.9175:107.6191, -6.5950:106.8166, -6.2383:106.9756" }, { "-6.9667:110.4167, -7.5755:110.8243" },
			{ "-7.2575:112.7521, -7.9839:112.6214" }, { "-0.0263:109.3425" }, { "-3.3186:114.5944" },
			{ "-2.2161:113.9135" }, { "-0.5022:117.1536, -1.2379:116.8529" }, { "2.8375:117.3652" },
			{ "0.9186:104.4665, 1.0456:104.0305" }, { "-5.3971:105.2668" }, { "-3.6954:128.1814" },
			{ "0.7893:127.3754, 0.7336:127.5667" }, { "-8.5833:116.1167" }, { "-10.1772:123.6070" },
			{ "-2.5337:140.7181" }, { "-0.8615:134.0620" }, { "0.5071:101.4478" }, { "-2.6748:118.8885" },
			{ "-5.1477:119.4327" }, { "-0.8917:119.8707" }, { "-3.9985:122.5129" }, { "1.4748:124.8421" },
			{ "-0.9471:100.4172" }, { "-2.9761:104.7754" }, { "3.5952:98.6722" }, { "-7.7956:110.3695" } };

	/**
	 * Singapore has a single state, zone and place. Any saved index other than 0 drops to
	 * getTempatGps's fallback, which gives the same point.
	 */
	private static String[] negeri_singapore = { "Singapore" };
	private static String[][] nama_kawasan_singapore = { { "Singapore" } };
	private static String[][] kod_kawasan_singapore = { { "s01" } };
	private static String[][] gps_kawasan_singapore = { { "1.300052:103.849812" } };

	/** The country's table at index 0 brunei, 1 indonesia, 2 singapore, else malaysia. */
	private static <T> T byCountry(String country, T brunei, T indonesia, T singapore, T malaysia) {
		// Matching is exact and case-sensitive. Null, "malaysia", "Brunei" or any other string
		// returns the malaysia argument.
		if ("brunei".equals(country)) {
			return brunei;
		} else if ("indonesia".equals(country)) {
			return indonesia;
		} else if ("singapore".equals(country)) {
			return singapore;
		}
		return malaysia;
	}

	public static String[] getDefaultNegeriArray(String country) {
		return byCountry(country, negeri_brunei, negeri_indonesia, negeri_singapore, negeri);
	}

	public static String[][] getDefaultNamaKawasanArray(String country) {
		return byCountry(country, nama_kawasan_brunei, nama_kawasan_indonesia, nama_kawasan_singapore, nama_kawasan);
	}

	public static String[][] getDefaultKodKawasanArray(String country) {
		return byCountry(country, kod_kawasan_brunei, kod_kawasan_indonesia, kod_kawasan_singapore, kod_kawasan);
	}

	public static String[][] getDefaultGpsKawasanArray(String country) {
		return byCountry(country, gps_kawasan_brunei, gps_kawasan_indonesia, gps_kawasan_singapore, gps_kawasan);
	}

	public static String getDefaultNegeri(String country) {
		return byCountry(country, "Brunei-Muara", "Jakarta", "Singapore", "Selangor, KL dan Putrajaya");
	}

	public static String getDefaultKawasan(String country) {
		return byCountry(country, "Bandar Seri Begawan", "Jakarta", "Singapore", "Kuala Lumpur");
	}

	/**
	 * The "lat:lon" of the saved place, from the indices the pickers store, else of the country's
	 * default place.
	 */
	public static String getTempatGps(String country, Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		try {
			// All three indices default to 0, which gives the first place of the first zone of the
			// first state: for Malaysia that is "2.4500:104.5200", not the country default below.
			// Example: negeri_idx 11, kawasan_idx 0 and tempat_gps_idx 2 give "2.6833:101.7500".
			return getDefaultGpsKawasanArray(country)[settings.getInt("negeri_idx", 0)][settings.getInt("kawasan_idx", 0)]
					.split(", ")[settings.getInt("tempat_gps_idx", 0)];
		} catch (Exception e) {
			// Each fallback is the first place of the country's default zone; Malaysia's is the
			// first point of sgr03.
			return byCountry(country, "4.930028:114.949951", "-6.180000:106.830000", "1.300052:103.849812",
					"3.1390:101.6869");
		}
	}

	/** The "lat:lon" of a zone's first place, or "" when the code is in none of the country's zones. */
	public static String getKawasanGps(String country, String kod) {
		String[][] kods = getDefaultKodKawasanArray(country);
		for (int n = 0; n < kods.length; n++) {
			for (int k = 0; k < kods[n].length; k++) {
				// Returns the first match in state-then-zone order. For "malaysia" and "sgr03" the
				// search stops at n 11, k 2 and returns "3.1390:101.6869". A null kod matches
				// nothing.
				if (kods[n][k].equals(kod)) {
					return getDefaultGpsKawasanArray(country)[n][k].split(", ")[0];
				}
			}
		}
		return "";
	}

	/*
	 * Time and date helpers.
	 */

	/** "1:15" → "13:15": a 12-hour afternoon time with a one-digit hour, in 24-hour form. */
	public static String Convert12to24(String time) {
		try {
			String[] arrTime = time.split(":");
			// Every parsed hour gets 12 added, so "12:30" becomes "24:30" and "9:05" becomes
			// "21:05". A null time, a missing ":" or a non-numeric hour is caught, and the input
			// comes back unchanged.
			return (Integer.parseInt(arrTime[0]) + 12) + ":" + arrTime[1];
		} catch (Exception e) {
			return time;
		}
	}

	/** "13:15" → "1:15" unless is24jam; morning and noon times ("5:40", "12:30") stay as they are. */
	public static String Convert24to12(String time, boolean is24jam) {
		if (is24jam) {
			return time;
		}
		try {
			String[] arrTime = time.split(":");
			// Only the hour is trimmed and checked; the minute text is copied as it is. No AM or
			// PM is added, so "19:30" becomes "7:30" and "0:05" becomes "12:05".
			int hour = Integer.parseInt(arrTime[0].trim());
			if (hour > 12) {
				return (hour - 12) + ":" + arrTime[1];
			} else if (hour == 0) {
				return "12:" + arrTime[1];
			}
		} catch (Exception e) {
			// A null time, a missing ":" after an hour above 12, or a non-numeric hour is logged,
			// and the input is returned unchanged.
			Log.d(TAG, "Convert24to12 " + time, e);
		}
		return time;
	}

	/** Dhuha starts a third of the way from syuruk back to subuh after syuruk, as "H:mm". */
	public static String getDhuhaTime(String subuh, String syuruk) {
		int su = toMinutes(subuh);
		int sy = toMinutes(syuruk);
		// Example: subuh "5:50" (350) and syuruk "7:05" (425) give 425 + 75 / 3 = 450, shown as
		// "7:30". The division truncates, and a malformed time throws from toMinutes to the
		// caller.
		return formatMinutes(sy + (sy - su) / 3);
	}

	static int toMinutes(String hhmm) {
		// Only the whole string is trimmed. Anything after the minutes is ignored, so "5:40:10"
		// gives 340, and the hour has no bound, so "24:30" gives 1470. A non-numeric part throws
		// NumberFormatException; a missing ":" throws ArrayIndexOutOfBoundsException.
		String[] p = hhmm.trim().split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	static String formatMinutes(int minutes) {
		// Wraps any count, negative or past one day, into 0 to 1439: -10 gives "23:50" and 1470
		// gives "0:30". The hour is not zero-padded; the minutes are.
		minutes = ((minutes % 1440) + 1440) % 1440;
		return (minutes / 60) + ":" + String.format("%02d", minutes % 60);
	}

	private static final String[] DAY_NAMES = { "Ahad", "Isnin", "Selasa", "Rabu", "Khamis", "Jumaat", "Sabtu" };

	public static String getDayName() {
		// DAY_OF_WEEK starts at SUNDAY = 1, so subtracting one makes Sunday index 0, "Ahad".
		return DAY_NAMES[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
	}

	private static final String[] HIJRI_MONTHS = { "Muharram", "Safar", "Rabiulawal", "Rabiulakhir", "Jamadilawal",
			"Jamadilakhir", "Rejab", "Syaaban", "Ramadan", "Syawal", "Zulkaedah", "Zulhijjah" };

	/** The Hijri date of day shifted by offsetDays, e.g. "21 Jamadilakhir 1448". */
	public static String getCurrentIslamicDateInTitle(Context ctx, Calendar day, int offsetDays) {
		// Only the year, month and day of the Calendar are used, so its time of day plays no part.
		// offsetDays may be negative.
		LocalDate date = LocalDate.of(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
				day.get(Calendar.DAY_OF_MONTH)).plusDays(offsetDays);
		// HijrahDate uses Java's default Hijrah chronology, the Umm al-Qura calendar. It throws
		// DateTimeException for a date outside the range that chronology covers.
		HijrahDate hijri = HijrahDate.from(date);
		// MONTH_OF_YEAR runs from 1 to 12, hence the -1 when indexing HIJRI_MONTHS.
		return hijri.get(ChronoField.DAY_OF_MONTH) + " " + HIJRI_MONTHS[hijri.get(ChronoField.MONTH_OF_YEAR) - 1]
				+ " " + hijri.get(ChronoField.YEAR);
	}

	/** True from today's maghrib of the saved zone until midnight; false when today has no row. */
	public static boolean maghribPassed(Context ctx) {
		String maghrib = getTodayColumn(ctx, "maghrib");
		if (maghrib == null) {
			return false;
		}
		Calendar now = Calendar.getInstance();
		try {
			// Compares minutes since midnight, so at exactly a stored "19:25" (1165) the result is
			// already true. A malformed stored time counts as not passed.
			return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) >= toMinutes(maghrib);
		} catch (Exception e) {
			return false;
		}
	}

	private static String getTodayColumn(Context ctx, String column) {
		SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		// Uses "sgr03" when no zone is saved, the same default getWaktuRow uses.
		String kod = settings.getString("kod_kawasan", "sgr03");
		// Formats the date the way JadualSolatWorld writes tarikh, as dd-MM-yyyy.
		String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
		SQLiteDatabase db = new SolatDB(ctx).getReadableDatabase();
		try {
			// column is pasted into the SQL text instead of being bound, so it must be a real
			// column of waktusolat or rawQuery throws. If several rows match, only the first is
			// read.
			Cursor c = db.rawQuery("select " + column + " from waktusolat where tarikh=? and kawasan=?",
					new String[] { today, kod });
			String value = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			return value;
		} finally {
			// The database is closed even when the query throws. The exception itself is not
			// caught here and reaches the caller of maghribPassed.
			db.close();
		}
	}

	public static String toDisplayCase(String s) {
		StringBuilder sb = new StringBuilder();
		boolean capNext = true;
		// Lower-cases everything, then upper-cases the first character and each character after
		// whitespace. "KUALA lumpur" gives "Kuala Lumpur" and "george-town" gives "George-town";
		// "" gives "", and null throws.
		for (char c : s.toLowerCase().toCharArray()) {
			sb.append(capNext ? Character.toUpperCase(c) : c);
			capNext = Character.isWhitespace(c);
		}
		return sb.toString();
	}

	/*
	 * Data and device state.
	 */

	/** Deletes the stored timetable so that it is downloaded again. */
	public static void clearSolatData(Context ctx) {
		SQLiteDatabase db = new SolatDB(ctx).getWritableDatabase();
		try {
			// Removes the rows of every zone and month; the waktusolatlog table is left alone.
			db.execSQL("delete from waktusolat");
		} finally {
			db.close();
		}
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan == null) {
			return false;
		}
		// A null manager, no active network, or an active network that is not connected all count
		// as unavailable. A connected network is not tested for reaching any server.
		NetworkInfo info = conMan.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static final Class<?>[] WIDGETS = { SolatWidget.class, SolatWidget2.class, SolatWidget3.class,
			SolatWidget4.class, SolatWidget5.class, SolatWidget6.class, SolatWidget7.class, SolatWidget8.class,
			SolatWidget9.class };

	/** Asks each widget provider to update the widgets of it that are placed. */
	public static void UpdateWidgetTask(Context ctx) {
		try {
			AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
			for (Class<?> provider : WIDGETS) {
				// Providers with no placed widgets get no broadcast.
				int[] ids = manager.getAppWidgetIds(new ComponentName(ctx, provider));
				if (ids != null && ids.length > 0) {
					// The explicit intent sends the standard update action, with exactly the
					// placed ids, to that one provider class.
					Intent intent = new Intent(ctx, provider);
					intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
					ctx.sendBroadcast(intent);
				}
			}
		} catch (Exception e) {
			// One try covers the whole loop, so an exception for one provider skips every provider
			// after it and is only logged.
			Log.d(TAG, "UpdateWidgetTask", e);
		}
	}

	/*
	 * Log rows for the diagnostic screens: masa holds the type, location the message.
	 */

	public static void insertLog(Context ctx, String msg) {
		// The one-argument form tags the row "AZAN"; insertTimeLog tags it "TIME".
		insertLog(ctx, "AZAN", msg);
	}

	public static void insertTimeLog(Context ctx, String msg) {
		insertLog(ctx, "TIME", msg);
	}

	public static void insertLog(Context ctx, String type, String msg) {
		// A null context is ignored instead of throwing.
		if (ctx == null) {
			return;
		}
		try {
			SQLiteDatabase db = new SolatDB(ctx).getWritableDatabase();
			try {
				ContentValues values = new ContentValues();
				values.put("masa", type);
				values.put("location", msg);
				db.insert("waktusolatlog", null, values);
			} finally {
				db.close();
			}
			// The limit check for this row's type runs only after the insert is made and the
			// database is closed.
			DBUtil.checkTableLogLimit(ctx, type);
		} catch (Exception e) {
			// Any failure in opening, inserting or checking is logged and swallowed, so logging
			// never throws to its caller.
			Log.d(TAG, "insertLog", e);
		}
	}

	/*
	 * Theme colours by the name the settings store in "preference_theme_desc".
	 */

	private static final String[] THEMES = { "Green", "Red", "Orange", "Blue", "Violet", "Grey", "Pink", "Yellow",
			"Purple" };
	/**
	 * THEMES, THEME_BUTTONS and THEME_STRIPS are parallel, nine entries each.
	 * changeWidgetTextColor expects R.array.array_theme_values in the same order, so a new theme
	 * needs an entry at the same index in all four.
	 */
	private static final int[] THEME_BUTTONS = { R.drawable.standard_button, R.drawable.standard_button_red,
			R.drawable.standard_button_orange, R.drawable.standard_button_blue, R.drawable.standard_button_violet,
			R.drawable.standard_button_grey, R.drawable.standard_button_pink, R.drawable.standard_button_yellow,
			R.drawable.standard_button_purple };
	private static final int[] THEME_STRIPS = { R.color.header_background_strip,
			R.color.header_background_red_strip, R.color.header_background_orange_strip,
			R.color.header_background_blue_strip, R.color.header_background_violet_strip,
			R.color.header_background_grey_strip, R.color.header_background_pink_strip,
			R.color.header_background_yellow_strip, R.color.header_background_purple_strip };

	/**
	 * Matching is exact and case-sensitive. Null or an unknown name gives -1, which the view
	 * helpers below treat as "leave unchanged" and the widget helpers as Green.
	 */
	private static int themeIndex(String colorName) {
		for (int i = 0; i < THEMES.length; i++) {
			if (THEMES[i].equals(colorName)) {
				return i;
			}
		}
		return -1;
	}

	/** Paints the header from a "#RRGGBB" colour, and its button and strip by the saved theme name. */
	public static void changeHeaderColor(ActionBar actionBar, SharedPreferences settings, int headerLayoutId,
			String newColor) {
		// A null or empty colour leaves everything unchanged, the button and strip included. A
		// colour string Color.parseColor cannot read throws IllegalArgumentException.
		if (newColor == null || newColor.isEmpty()) {
			return;
		}
		// The header, button and strip are looked up inside the action bar's custom view; any that
		// is missing is skipped.
		View v = actionBar.getCustomView();
		if (v == null) {
			return;
		}
		View header = v.findViewById(headerLayoutId);
		if (header != null) {
			header.setBackgroundColor(Color.parseColor(newColor));
		}
		// The button and strip follow the saved theme name, not newColor, so they can differ from
		// the header.
		String headerColorName = settings.getString("preference_theme_desc", "");
		View btnBack = v.findViewById(R.id.buttonInfo);
		if (btnBack != null) {
			changeButtonColor(btnBack, headerColorName);
		}
		View strip = v.findViewById(R.id.bottom_action_bar_info_divider1);
		if (strip instanceof ImageView) {
			changeImageColor((ImageView) strip, headerColorName);
		}
	}

	public static void changeButtonColor(View button, String colorName) {
		int i = themeIndex(colorName);
		if (button != null && i >= 0) {
			button.setBackgroundResource(THEME_BUTTONS[i]);
		}
	}

	public static void changeLayoutColor(RelativeLayout layout, String colorName) {
		int i = themeIndex(colorName);
		// Sets the theme's strip colour resource as the background, not the button drawable.
		if (layout != null && i >= 0) {
			layout.setBackgroundResource(THEME_STRIPS[i]);
		}
	}

	public static void changeRelativeLayoutColor(RelativeLayout layout, String newColor) {
		if (layout != null && newColor != null && !newColor.isEmpty()) {
			layout.setBackgroundColor(Color.parseColor(newColor));
		}
	}

	public static void changeFrameLayoutColor(FrameLayout layout, String newColor) {
		if (layout != null && newColor != null && !newColor.isEmpty()) {
			layout.setBackgroundColor(Color.parseColor(newColor));
		}
	}

	public static void changeImageColor(ImageView img, String colorName) {
		int i = themeIndex(colorName);
		if (img != null && i >= 0) {
			img.setBackgroundResource(THEME_STRIPS[i]);
		}
	}

	public static void changeTextViewColor(TextView text, String colorName) {
		int i = themeIndex(colorName);
		if (text != null && i >= 0) {
			// Reads the theme's strip colour resource and uses it as the text colour.
			text.setTextColor(text.getResources().getColor(THEME_STRIPS[i]));
		}
	}

	/** Widget container background by theme name: the theme's rounded drawable; "" keeps Green. */
	public static void changeWidgetBackColor(RemoteViews views, int viewId, String colorName) {
		// Any name themeIndex does not know, including null, becomes index 0 through Math.max.
		views.setInt(viewId, "setBackgroundResource", THEME_BUTTONS[Math.max(themeIndex(colorName), 0)]);
	}

	/** Widget header strip by theme name, in the theme's strip colour. */
	public static void changeWidgetBackgroundColor(RemoteViews views, int viewId, String colorName) {
		views.setInt(viewId, "setBackgroundResource", THEME_STRIPS[Math.max(themeIndex(colorName), 0)]);
	}

	/** Widget text in the theme colour itself, which stands out on the widget's dark background. */
	public static void changeWidgetTextColor(RemoteViews views, int viewId, String colorName, Context ctx) {
		String[] values = ctx.getResources().getStringArray(R.array.array_theme_values);
		// The hex string at the theme's index is parsed on every call; an entry Color.parseColor
		// cannot read throws.
		views.setTextColor(viewId, Color.parseColor(values[Math.max(themeIndex(colorName), 0)]));
	}

	/**
	 * These names build the preference keys, so the last key is "display_isyak_widget_key",
	 * spelled differently from "isya" in WAKTU. WIDGET_ROW_IDS must stay in the same order as
	 * these names.
	 */
	private static final String[] WIDGET_ROWS = { "imsak", "subuh", "syuruk", "dhuha", "zohor", "asar", "maghrib", "isyak" };
	private static final int[] WIDGET_ROW_IDS = { R.id.imsakBgWidget, R.id.subuhBgWidget, R.id.syurukBgWidget,
			R.id.dhuhaBgWidget, R.id.zohorBgWidget, R.id.asarBgWidget, R.id.maghribBgWidget, R.id.isyakBgWidget };

	/**
	 * Shows each prayer row whose display_<waktu>_widget_key choice (PrefWidgets, default on) is on
	 * and hides the others; a layout without that row skips it.
	 */
	public static void showWidgetRows(Context ctx, RemoteViews views) {
		SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		for (int i = 0; i < WIDGET_ROWS.length; i++) {
			boolean show = settings.getBoolean("display_" + WIDGET_ROWS[i] + "_widget_key", true);
			views.setViewVisibility(WIDGET_ROW_IDS[i], show ? View.VISIBLE : View.GONE);
		}
	}

	/*
	 * Azan sounds: android.resource Uris of the raw files for a muazzin index.
	 */

	private static final String[] MUAZZIN_FULL = { "azanbiasa", "azan_najib" };
	private static final String[] MUAZZIN_SUBUH = { "azansubuh", "azan_subuh_najib" };
	private static final String[] MUAZZIN_SHORT = { "azan_short", "azan_biasa_najib_short" };

	private static Uri rawUri(Context ctx, String[] names, int muazzinId) {
		// An index outside the array, such as -1 or 5, falls back to the first name. Example:
		// muazzinId 1 with MUAZZIN_FULL gives "azan_najib".
		String name = names[muazzinId >= 0 && muazzinId < names.length ? muazzinId : 0];
		return Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/" + name);
	}

	public static Uri getMuazzin(int muazzinId, Context ctx) {
		return rawUri(ctx, MUAZZIN_FULL, muazzinId);
	}

	public static Uri getMuazzinSubuh(int muazzinId, Context ctx) {
		return rawUri(ctx, MUAZZIN_SUBUH, muazzinId);
	}

	public static Uri getMuazzinShort(int muazzinId, Context ctx) {
		return rawUri(ctx, MUAZZIN_SHORT, muazzinId);
	}

	/*
	 * Next azan and next reminder.
	 */

	/**
	 * The eight times of the day's row in WAKTU order, dhuha taken as NotificationService and
	 * ReminderService take it; null when the day has no row for the saved zone.
	 */
	private static String[] getWaktuRow(Context ctx, Calendar day) {
		SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		SQLiteDatabase db = new SolatDB(ctx).getReadableDatabase();
		try {
			// The column order matches WAKTU, so getString(w) reads WAKTU[w].
			Cursor c = db.rawQuery("select imsak,subuh,syuruk,dhuha,zohor,asar,maghrib,isya from waktusolat"
					+ " where tarikh=? and kawasan=?", new String[] {
					new SimpleDateFormat("dd-MM-yyyy").format(day.getTime()), settings.getString("kod_kawasan", "sgr03") });
			String[] times = null;
			if (c.moveToFirst()) {
				times = new String[WAKTU.length];
				for (int w = 0; w < WAKTU.length; w++) {
					times[w] = c.getString(w);
				}
				String country = settings.getString("country", "malaysia");
				// Brunei and Indonesia keep the stored dhuha with "." turned into ":", so "7.30"
				// becomes "7:30". Every other country replaces it with getDhuhaTime computed from
				// subuh and syuruk.
				times[3] = country.equals("brunei") || country.equals("indonesia") ? times[3].replace(".", ":")
						: getDhuhaTime(times[1], times[2]);
			}
			c.close();
			return times;
		} finally {
			// The cursor is closed first; the finally closes the database even if reading fails.
			db.close();
		}
	}

	/** The day (0 today, 1 tomorrow) at minutes past midnight, seconds 0. */
	private static Calendar atMinutes(int day, int minutes) {
		Calendar cal = Calendar.getInstance();
		// add rolls across month and year ends, so day 1 on a month's last day lands on the first
		// of the next. Minutes of 1440 or more would carry into a later day, because Calendar is
		// lenient by default.
		cal.add(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, minutes / 60);
		cal.set(Calendar.MINUTE, minutes % 60);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/** The earliest prayer from this minute on, today, else tomorrow; null with no row for either. */
	public static PrayerInfo getNextAlarmInfo(Context ctx) {
		Calendar now = Calendar.getInstance();
		// Clearing seconds and milliseconds lets a time at the current minute still count as
		// upcoming.
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		PrayerInfo next = null;
		// Tomorrow is searched only when today has no row or every one of today's times is past.
		// Example: at 20:30, after isya at 20:10, the result is tomorrow's imsak.
		for (int day = 0; day < 2 && next == null; day++) {
			String[] times = getWaktuRow(ctx, atMinutes(day, 0));
			for (int w = 0; times != null && w < WAKTU.length; w++) {
				Calendar cal = atMinutes(day, toMinutes(times[w]));
				// All eight times compete, imsak, syuruk and dhuha included. A stored time that
				// toMinutes cannot parse throws to the caller.
				if (!cal.before(now) && (next == null || cal.before(next.getCal()))) {
					next = new PrayerInfo();
					next.setWaktu(WAKTU[w]);
					next.setMasa(times[w]);
					next.setCal(cal);
				}
			}
		}
		return next;
	}

	/**
	 * The earliest reminder from this minute on, today, else tomorrow. As in ReminderService, a
	 * reminder is its day's prayer time less reminder_<w>_value minutes, wrapped within that day,
	 * and dhuha's is the clock time in reminder_dhuha_value ("0" is off). Null when none is set.
	 */
	public static ReminderInfo getNextReminderInfo(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		Calendar now = Calendar.getInstance();
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		ReminderInfo next = null;
		for (int day = 0; day < 2 && next == null; day++) {
			String[] times = getWaktuRow(ctx, atMinutes(day, 0));
			for (int w = 0; times != null && w < WAKTU.length; w++) {
				// Keys use the WAKTU names, so isya's key is "reminder_isya_value". An unset value
				// reads as "0", which switches that reminder off.
				String value = settings.getString("reminder_" + WAKTU[w] + "_value", "0");
				int offset = 0;
				int minutes;
				if (WAKTU[w].equals("dhuha")) {
					if (value.equals("0")) {
						continue;
					}
					minutes = toMinutes(value);
				} else {
					// A non-numeric value throws NumberFormatException here; it is not caught.
					offset = Integer.parseInt(value);
					if (offset <= 0) {
						continue;
					}
					// Example: zohor "13:15" (795) with "10" gives 785, "13:05". Subuh "0:05" with
					// "10" gives -5, which is wrapped below to 23:55 of the same day and shown by
					// formatMinutes as "23:55".
					minutes = toMinutes(times[w]) - offset;
				}
				Calendar cal = atMinutes(day, ((minutes % 1440) + 1440) % 1440);
				if (!cal.before(now) && (next == null || cal.before(next.getCal()))) {
					next = new ReminderInfo();
					next.setWaktu(WAKTU[w]);
					next.setMasa(formatMinutes(minutes));
					next.setCal(cal);
					// Dhuha keeps an offset of 0, because its value is a clock time rather than
					// minutes before a prayer.
					next.setOffset(offset);
				}
			}
		}
		return next;
	}

	/*
	 * Prayer times computed on the device, for travel mode and for the server replacement.
	 */

	/** Subuh angle, isyak angle (or minutes after maghrib when below zero), asar shadow factor. */
	private static double[] providerParams(String provider) {
		// A null or unknown provider falls through to the JAKIM values at the end.
		if ("key_MWL".equals(provider)) {
			return new double[] { 18, 17, 1 };
		} else if ("key_ISNA".equals(provider)) {
			return new double[] { 15, 15, 1 };
		} else if ("key_EGAS".equals(provider)) {
			return new double[] { 19.5, 17.5, 1 };
		} else if ("key_UISKS".equals(provider)) {
			return new double[] { 18, 18, 1 };
		} else if ("key_UISKH".equals(provider)) {
			// A shadow factor of 2 puts asar later than a factor of 1.
			return new double[] { 18, 18, 2 };
		} else if ("key_OAQU".equals(provider)) {
			// -90 means isyak comes 90 minutes after maghrib, because getPrayerTimes subtracts
			// p[1] / 60 hours from maghrib.
			return new double[] { 18.5, -90, 1 };
		} else if ("key_DIYANET".equals(provider)) {
			return new double[] { 18, 17, 1 };
		}
		// JAKIM: subuh at 20 degrees, isyak at 18 degrees, asar at shadow length 1.
		return new double[] { 20, 18, 1 };
	}

	/**
	 * Minutes after midnight, in the time zone tz (hours from GMT), of imsak, subuh, syuruk,
	 * dhuha, zohor, asar, maghrib and isyak on the given day.
	 */
	public static int[] getPrayerTimes(double lat, double lon, double tz, int year, int month, int day,
			String provider) {
		double[] p = providerParams(provider);
		// Sun position at local noon.
		double d = Utils.toJulianDate(year, month, day) + 0.5 - lon / 360.0 - 2451545.0;
		double g = Utils.fixangle(357.529 + 0.98560028 * d);
		double q = Utils.fixangle(280.459 + 0.98564736 * d);
		double L = Utils.fixangle(q + 1.915 * Utils.sin(g) + 0.020 * Utils.sin(2 * g));
		double e = 23.439 - 0.00000036 * d;
		// Right ascension converted to hours, from the ecliptic longitude L and the obliquity e.
		double ra = Utils.fixhour(Utils.arctan2(Utils.cos(e) * Utils.sin(L), Utils.cos(L)) / 15.0);
		double decl = Utils.arcsin(Utils.sin(e) * Utils.sin(L));
		double eqt = q / 15.0 - ra;
		// Rounding removes whole-day wraps, keeping the equation of time between -12 and 12 hours.
		eqt = eqt - 24 * Math.round(eqt / 24);

		// Example with tz 8, lon 101.6869 and eqt 0: 12 + 8 - 6.779 = 13.221 hours, which is 793
		// minutes, "13:13".
		double zohor = 12 + tz - lon / 15.0 - eqt;
		// 0.833 degrees below the horizon allows for refraction and the sun's radius; syuruk and
		// maghrib sit symmetrically around zohor.
		double syuruk = zohor - hourAngle(0.833, lat, decl);
		double maghrib = zohor + hourAngle(0.833, lat, decl);
		double subuh = zohor - hourAngle(p[0], lat, decl);
		double isyak = p[1] < 0 ? maghrib - p[1] / 60.0 : zohor + hourAngle(p[1], lat, decl);
		// This is the sun's altitude when a shadow equals factor times an object's length plus its
		// noon shadow. Passing it negated to hourAngle means an angle above the horizon.
		double asarAltitude = Utils.arccot(p[2] + Utils.tan(Math.abs(lat - decl)));
		double asar = zohor + hourAngle(-asarAltitude, lat, decl);

		int[] times = new int[8];
		times[1] = (int) Math.round(subuh * 60);
		// Imsak is fixed at 10 minutes before subuh for every provider.
		times[0] = times[1] - 10;
		times[2] = (int) Math.round(syuruk * 60);
		// Applies the same third-of-the-gap rule as getDhuhaTime, on minutes that are not yet
		// wrapped.
		times[3] = times[2] + (times[2] - times[1]) / 3;
		times[4] = (int) Math.round(zohor * 60);
		times[5] = (int) Math.round(asar * 60);
		times[6] = (int) Math.round(maghrib * 60);
		// These values are not wrapped into one day and may be negative or above 1439.
		// JadualSolatWorld wraps them with formatMinutes after adding corrections.
		times[7] = (int) Math.round(isyak * 60);
		return times;
	}

	/** Hours between noon and the moment the sun is the given angle below the horizon. */
	private static double hourAngle(double angle, double lat, double decl) {
		double cos = (-Utils.sin(angle) - Utils.sin(lat) * Utils.sin(decl)) / (Utils.cos(lat) * Utils.cos(decl));
		// Clamping keeps arccos defined where the sun never reaches the angle, as at high
		// latitudes. In that case the result is 0 or 12 hours instead of NaN.
		return Utils.arccos(Math.max(-1, Math.min(1, cos))) / 15.0;
	}

	/**
	 * The device's GMT offset in hours, its daylight saving in hours, and the zone code made of
	 * both, which names no zone of the four countries.
	 */
	public static String[] getGmtDst() {
		TimeZone tz = TimeZone.getDefault();
		String gmt = formatHours(tz.getRawOffset() / 3600000.0);
		// Daylight saving counts only if the zone is in it at this moment.
		String dst = formatHours(tz.inDaylightTime(new Date()) ? tz.getDSTSavings() / 3600000.0 : 0);
		return new String[] { gmt, dst, "gmt" + gmt + "dst" + dst };
	}

	private static String formatHours(double hours) {
		// Whole hours print without a decimal and other offsets through Double.toString: 8.0 gives
		// "8" and 5.5 gives "5.5". A device on Malaysian time therefore gets the code "gmt8dst0".
		return hours == Math.floor(hours) ? Integer.toString((int) hours) : Double.toString(hours);
	}

	/**
	 * Column names of waktusolat, in the same order as the select in getWaktuRow and the array
	 * from getPrayerTimes.
	 */
	private static final String[] WAKTU = { "imsak", "subuh", "syuruk", "dhuha", "zohor", "asar", "maghrib", "isya" };

	/**
	 * Computes this month's times for the location with the provider and corrections chosen in
	 * settings, stores them under kod, then refreshes the main screen and the widgets.
	 */
	public static void JadualSolatWorld(final Context ctx, Location loc, String kod) {
		SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		String provider = PrefsProvider.getProviderValue(settings);
		String[] gmtdst = getGmtDst();
		// The hour corrections from settings are added to the device's own offset and daylight
		// saving. Example: "8" and "0" with no corrections give tz 8.
		double tz = Double.parseDouble(gmtdst[0]) + Double.parseDouble(gmtdst[1])
				+ PrefsLocation.getCorrectionHour(settings) + PrefsLocation.getCorrectionDaylight(settings);
		int[] corrections = new int[WAKTU.length];
		for (int w = 0; w < WAKTU.length; w++) {
			corrections[w] = PrefsLocation.getCorrectionMinute(settings, WAKTU[w]);
		}

		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		String mth = String.format("%02d", month);

		SQLiteDatabase db = new SolatDB(ctx).getWritableDatabase();
		try {
			// substr(tarikh,4,2) is the MM of dd-MM-yyyy, so this month's rows for kod are
			// removed, whatever their year, before the new rows go in.
			db.execSQL("delete from waktusolat where kawasan=? and substr(tarikh,4,2) = ? ", new Object[] { kod, mth });
			// Writes every day of the current month, from 1 to getActualMaximum (28 to 31).
			for (int day = 1; day <= days; day++) {
				int[] times = getPrayerTimes(loc.getLatitude(), loc.getLongitude(), tz, year, month, day, provider);
				ContentValues values = new ContentValues();
				values.put("kawasan", kod);
				values.put("tarikh", String.format("%02d", day) + "-" + mth + "-" + year);
				for (int w = 0; w < WAKTU.length; w++) {
					// Corrections are added before formatMinutes wraps the sum, so a time pushed
					// past midnight stays on the same row's date.
					values.put(WAKTU[w], formatMinutes(times[w] + corrections[w]));
				}
				values.put("direction", "");
				db.insert("waktusolat", null, values);
			}
		} finally {
			db.close();
		}

		// The table work runs on the calling thread. Only the screen and widget refresh is posted
		// to the main looper, after the database is closed.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// When SolatMain.mThis is null, only the widgets are refreshed.
				if (SolatMain.mThis != null) {
					SolatMain.mThis.updateview();
				}
				UpdateWidgetTask(ctx);
			}
		});
	}
}

package com.pelrivex.waktusolat.lab;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.pelrivex.waktusolat.lab.photo.PhotoItem;
import com.pelrivex.waktusolat.lab.solat.SolatMain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Talks to the server: every request runs off the main thread, stores its answer through DBUtil,
 * then hands on to the screen that waits for it on the main thread. The server's base URL is the
 * "server_url" setting, by default the string resource server_url.
 */
public class CommunicationUtil {

	private static final String TAG = "CommunicationUtil";

	/**
	 * Main-thread handler, so onDone and onFailed can touch views.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The last offset request's thread; getJadualSolatOffset starts no new one while it is alive.
	 */
	private static Thread offsetRequest = null;

	/** A request's work off the main thread, and what it hands on to the main thread. */
	private abstract static class Request {
		/** Runs off the main thread with the server's answer. */
		abstract void onResult(JSONObject result) throws Exception;

		/** Runs on the main thread after onResult. */
		void onDone() {
		}

		/** Runs on the main thread when the request or onResult fails. */
		void onFailed() {
		}
	}

	/**
	 * Callers append a path with no separator, e.g. base + "photos", so the stored base URL must
	 * end with a slash.
	 */
	public static String getServerUrl(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		return settings.getString("server_url", ctx.getString(R.string.server_url));
	}

	/**
	 * Starts the request at once and returns its thread. onDone or onFailed is always posted
	 * exactly once.
	 */
	private static Thread fetch(final Context ctx, final String path, final Request request) {
		final String url = getServerUrl(ctx) + path;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// ok turns true only after onResult returns, so a parse or store error also ends
				// in onFailed.
				boolean ok = false;
				try {
					request.onResult(new JSONObject(get(url)));
					ok = true;
				} catch (Exception e) {
					Log.d(TAG, "request failed: " + url, e);
				}
				final boolean done = ok;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (done) {
							request.onDone();
						} else {
							request.onFailed();
						}
					}
				});
			}
		});
		thread.start();
		return thread;
	}

	/** The body of a GET answered with 200. */
	static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connecting and reading each wait up to 15 seconds before the request fails.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try {
			// Any status other than 200 throws, which fetch reports as a failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops the line breaks, which JSON parsing does not need.
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();
			return sb.toString();
		} finally {
			// Runs on the error paths too.
			conn.disconnect();
		}
	}

	/** The path asking for one month of a zone, located by its first place or the saved place. */
	private static String jadualPath(Context ctx, String country, String kod, String gps, int month, int year) {
		// Order of the gps value: the given one, then the zone's first place, then the saved
		// tempat_gps. It may still be empty.
		if (gps == null || gps.isEmpty()) {
			gps = CariMasjidConstants.getKawasanGps(country, kod);
		}
		if (gps.isEmpty()) {
			gps = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("tempat_gps", "");
		}
		// Each value is URL-encoded, so the ':' in "lat:lon" is escaped.
		return "solat?country=" + Uri.encode(country) + "&zone=" + Uri.encode(kod) + "&gps=" + Uri.encode(gps)
				+ "&month=" + month + "&year=" + year;
	}

	/** Stores a month with the parser of the country's feed. */
	private static void storeJadual(String country, JSONObject result, String kod, int month, int year, Context ctx) {
		// country must not be null. Any other country, such as malaysia, uses the general parser.
		if (country.equals("brunei")) {
			DBUtil.doJadualSolatBruneiResult(result, kod, month, year, ctx);
		} else if (country.equals("singapore")) {
			DBUtil.doJadualSolatSingaporeResult(result, kod, month, year, ctx);
		} else if (country.equals("indonesia")) {
			DBUtil.doJadualSolatIndonesiaResult(result, kod, month, year, ctx);
		} else {
			DBUtil.doJadualSolatResult(result, kod, month, year, ctx);
		}
	}

	/** Shows the main screen's retry banner and lets it fetch again. */
	private static void showRetry() {
		// mThis is null when the main screen is not open. Clearing isUpdating lets that screen
		// fetch again.
		if (SolatMain.mThis != null) {
			SolatMain.mThis.isUpdating = false;
			View banner = SolatMain.mThis.findViewById(R.id.h_linear_layout_network_main);
			if (banner != null) {
				banner.setVisibility(View.VISIBLE);
			}
		}
	}

	/** Fetches and stores this month's timetable for the zone, then refreshes the screen and widgets. */
	public static void getJadualSolat(final String country, final String kod, final Context ctx) {
		final Calendar cal = Calendar.getInstance();
		// Calendar.MONTH counts from zero, so March gives 3.
		final int month = cal.get(Calendar.MONTH) + 1;
		final int year = cal.get(Calendar.YEAR);
		fetch(ctx, jadualPath(ctx, country, kod, null, month, year), new Request() {
			@Override
			void onResult(JSONObject result) {
				storeJadual(country, result, kod, month, year, ctx);
			}

			@Override
			void onDone() {
				if (SolatMain.mThis != null) {
					SolatMain.mThis.init();
					SolatMain.mThis.updateview();
				}
				CariMasjidConstants.UpdateWidgetTask(ctx);
			}

			@Override
			void onFailed() {
				showRetry();
			}
		});
	}

	/**
	 * Fetches this month for a located zone data = {kod, kawasan, negeri, tempat, tempat_gps}; once
	 * it is stored, saves the five values (and an Indonesian place as city_name, as the other
	 * countries save before their fetch), then refreshes the screen and widgets.
	 */
	public static void getJadualSolatBroadcast(final String country, final String[] data, final Context ctx) {
		final Calendar cal = Calendar.getInstance();
		final int month = cal.get(Calendar.MONTH) + 1;
		final int year = cal.get(Calendar.YEAR);
		// data must hold at least five values, and data[4] is the place's "lat:lon".
		fetch(ctx, jadualPath(ctx, country, data[0], data[4], month, year), new Request() {
			@Override
			void onResult(JSONObject result) {
				storeJadual(country, result, data[0], month, year, ctx);
				// The place is saved only after its month is stored, so a failed fetch keeps the
				// old setting. commit blocks, which is fine off the main thread.
				SharedPreferences.Editor editor = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putString("kod_kawasan", data[0]);
				editor.putString("kawasan", data[1]);
				editor.putString("negeri", data[2]);
				editor.putString("tempat", data[3]);
				editor.putString("tempat_gps", data[4]);
				if (country.equals("indonesia")) {
					editor.putString("city_name", data[3]);
				}
				editor.commit();
			}

			// No onFailed, so a failure shows nothing and changes nothing.
			@Override
			void onDone() {
				if (SolatMain.mThis != null) {
					SolatMain.mThis.updateview();
				}
				CariMasjidConstants.UpdateWidgetTask(ctx);
			}
		});
	}

	/** Fetches and stores the month monthOffset months from now; one request at a time. */
	public static synchronized void getJadualSolatOffset(final String country, final String kod, int monthOffset, final Context ctx) {
		Calendar cal = Calendar.getInstance();
		// Counting from day 1 means offset 1 from any day in December gives month 1 of the next
		// year.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MONTH, monthOffset);
		final int month = cal.get(Calendar.MONTH) + 1;
		final int year = cal.get(Calendar.YEAR);
		// A call made while a request is running is dropped, not queued, so that month is not
		// fetched.
		if (offsetRequest != null && offsetRequest.isAlive()) {
			return;
		}
		offsetRequest = fetch(ctx, jadualPath(ctx, country, kod, null, month, year), new Request() {
			@Override
			void onResult(JSONObject result) {
				// These three countries store as a normal month. The rest use the offset parser.
				if (country.equals("brunei") || country.equals("singapore") || country.equals("indonesia")) {
					storeJadual(country, result, kod, month, year, ctx);
				} else {
					DBUtil.doJadualSolatOffsetResult(result, kod, month, year, ctx);
				}
			}
		});
	}

	/** Asks for the country's data-sync counter, Hijri offset and the newest version. */
	public static void getSyncHijri(String country, Context ctx) {
		fetch(ctx, "sync?country=" + Uri.encode(country), new Request() {
			// Set in onResult before the post, so onDone sees them.
			String[] sync;
			String version;

			@Override
			void onResult(JSONObject result) throws Exception {
				// A missing counter or offset throws and ends in onFailed, which does nothing
				// here. A missing version gives "".
				sync = new String[] { result.getString("counter"), result.getString("offset") };
				version = result.optString("version");
			}

			@Override
			void onDone() {
				if (SolatMain.mThis != null) {
					SolatMain.mThis.doSyncHijriResult(sync);
					SolatMain.mThis.checkUpdate(version);
				}
			}
		});
	}

	/** Fetches the mapping of geocoder names to zone place names: one id, or "0" for all. */
	public static void getGpsMapping(String id, final Context ctx) {
		fetch(ctx, "gpsmapping?id=" + Uri.encode(id), new Request() {
			@Override
			void onResult(JSONObject result) {
				DBUtil.doGpsMappingResult(result, ctx);
			}
		});
	}

	/** Fetches today's tazkirah, then the list screen shows what is stored. */
	public static void getTazkirahToday(final Context ctx) {
		fetch(ctx, "tazkirah/today", new Request() {
			@Override
			void onResult(JSONObject result) {
				DBUtil.doTazkirahTodayResult(result, ctx);
			}

			@Override
			void onDone() {
				if (TazkirahActivity.mThis != null) {
					TazkirahActivity.mThis.populateData();
				}
			}

			@Override
			void onFailed() {
				// A failure still refreshes the list, showing what is already stored.
				onDone();
			}
		});
	}

	/** Fetches one tazkirah, then the reading screen shows it. */
	public static void getTazkirah(final String id, final Context ctx) {
		fetchTazkirah(id, ctx, false);
	}

	/** As getTazkirah, for the reading screen's second try. */
	public static void getTazkirah2(final String id, final Context ctx) {
		fetchTazkirah(id, ctx, true);
	}

	private static void fetchTazkirah(final String id, final Context ctx, final boolean second) {
		fetch(ctx, "tazkirah?id=" + Uri.encode(id), new Request() {
			@Override
			void onResult(JSONObject result) {
				DBUtil.doTazkirahResult(result, id, ctx);
			}

			@Override
			void onDone() {
				TazkirahDetailActivity screen = TazkirahDetailActivity.mThis;
				if (screen != null) {
					if (second) {
						// id must be a decimal integer, or parseInt throws on the main thread.
						screen.populateData2(Integer.parseInt(id));
					} else {
						screen.populateData(Integer.parseInt(id));
					}
				}
			}
		});
	}

	/** Fetches the Salam Kad cards into CariMasjidConstants.photos, then broadcasts UPDATE_PHOTO, also on failure. */
	public static void getSyncPhoto(final Context ctx) {
		// The card URLs from the server are relative to this base.
		final String base = getServerUrl(ctx);
		fetch(ctx, "photos", new Request() {
			@Override
			void onResult(JSONObject result) throws Exception {
				JSONArray list = result.getJSONArray("photos");
				ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject photo = list.getJSONObject(i);
					items.add(new PhotoItem(photo.getString("title"), base + photo.getString("url")));
				}
				// The list is replaced whole, only after every entry parses, so a bad entry keeps
				// the old list.
				CariMasjidConstants.photos = items;
			}

			@Override
			void onDone() {
				Intent intent = new Intent("UPDATE_PHOTO");
				// setPackage keeps the broadcast inside this app.
				intent.setPackage(ctx.getPackageName());
				ctx.sendBroadcast(intent);
			}

			@Override
			void onFailed() {
				// The broadcast also goes out on failure, so the listening screen stops waiting.
				onDone();
			}
		});
	}
}

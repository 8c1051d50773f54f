package com.pelrivex.waktusolat.lab;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Helpers for converting between media positions, timer text and seek-bar percentages.
 */
public class Utilities {

	/**
	 * Function to convert milliseconds time to Timer Format
	 * Hours:Minutes:Seconds
	 * */
	public String milliSecondsToTimer(long milliseconds){
		String finalTimerString = "";
		String secondsString = "";

		// Convert total duration into time
		   int hours = (int)( milliseconds / (1000*60*60));
		   int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
		   int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
		   // Add hours if there, and pad the minutes after them
		   if(hours > 0){
			   finalTimerString = hours + ":" + (minutes < 10 ? "0" : "");
		   }

		   // Prepending 0 to seconds if it is one digit
		   if(seconds < 10){
			   secondsString = "0" + seconds;
		   }else{
			   secondsString = "" + seconds;}

		   finalTimerString = finalTimerString + minutes + ":" + secondsString;

		// return timer string
		return finalTimerString;
	}

	/**
	 * Function to get Progress percentage
	 * @param currentDuration
	 * @param totalDuration
	 * */
	public int getProgressPercentage(long currentDuration, long totalDuration){
		// Works in whole seconds, so 1999 ms counts as 1 s. A totalDuration under 1000 ms divides
		// by zero, which gives Infinity or NaN before the int conversion.
		Double percentage = (double) 0;

		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);

		// calculating percentage
		percentage =(((double)currentSeconds)/totalSeconds)*100;

		// return percentage
		return percentage.intValue();
	}

	/**
	 * Function to change progress to timer
	 * @param progress -
	 * @param totalDuration
	 * returns current duration in milliseconds
	 * */
	public int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		// Example: progress 50 with a total of 185400 ms gives 185 s, then 92 s, then 92000 ms.
		// Sub-second parts are dropped.
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double)progress) / 100) * totalDuration);

		// return current duration in milliseconds
		return currentDuration * 1000;
	}

	/**
	 * If UTF-8 is unsupported, the input text is returned unchanged instead of encoded.
	 */
	public static String getBase64(String txt) {
		String s64 = txt;
		try {
			s64 = Base64.encodeToString(txt.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s64;
	}
}

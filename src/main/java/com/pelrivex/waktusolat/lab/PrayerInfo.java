/*
 * Plain holder for a prayer entry: two strings, masa and waktu, that default to empty, plus a
 * Calendar that stays null until set.
 */
package com.pelrivex.waktusolat.lab;

import java.util.Calendar;

public class PrayerInfo {
	String masa = "";
	String waktu = "";
	Calendar cal = null;

	public String getMasa() {
		return masa;
	}

	public void setMasa(String masa) {
		this.masa = masa;
	}

	public String getWaktu() {
		return waktu;
	}

	public void setWaktu(String waktu) {
		this.waktu = waktu;
	}

	public Calendar getCal() {
		return cal;
	}

	public void setCal(Calendar cal) {
		this.cal = cal;
	}
}

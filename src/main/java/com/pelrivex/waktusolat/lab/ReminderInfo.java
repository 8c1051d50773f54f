/*
 * Holder like PrayerInfo, with strings masa and waktu, a Calendar that is null until set, and an
 * int offset that defaults to 0, all exposed through getters and setters.
 */
package com.pelrivex.waktusolat.lab;

import java.util.Calendar;

public class ReminderInfo {
	String masa = "";
	String waktu = "";
	Calendar cal = null;
	int offset = 0;
	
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
	public int getOffset() {
		return offset;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	
}

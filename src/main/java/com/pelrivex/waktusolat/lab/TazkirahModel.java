package com.pelrivex.waktusolat.lab;

/**
 * One tazkirah row: id, title, text and the date it was stored ("yyyy-MM-dd").
 */
public class TazkirahModel {
	private int id;
	private String title;
	private String desc;
	/**
	 * Kept as the text given; the setter checks no format, so anything stored here comes back
	 * unchanged.
	 */
	private String tarikh;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getTarikh() {
		return tarikh;
	}

	public void setTarikh(String tarikh) {
		this.tarikh = tarikh;
	}
}

package com.pelrivex.waktusolat.lab;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * One cell of the side menu grid: its icon, title and the screen it opens.
 */
public class Item {
	private Bitmap image;
	private String title;
	private Intent intent;

	/**
	 * image may be null, and the grid then shows the launcher icon.
	 */
	public Item(Bitmap image, String title, Intent intent) {
		this.image = image;
		this.title = title;
		this.intent = intent;
	}

	public Bitmap getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}

	public Intent getIntent() {
		return intent;
	}
}

package com.pelrivex.waktusolat.lab.photo;

import android.widget.ImageView;

/**
 * One Salam Kad card: its title, the address of its picture, and the view that shows it.
 */
public class PhotoItem {
	private String title;
	private String imageUrl;
	/**
	 * Null until an adapter row shows this card.
	 */
	private ImageView img;

	public PhotoItem(String title, String imageUrl) {
		this.title = title;
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public ImageView getImg() {
		return img;
	}

	public void setImg(ImageView img) {
		this.img = img;
	}
}

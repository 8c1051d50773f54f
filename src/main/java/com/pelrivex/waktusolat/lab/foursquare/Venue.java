/*
 * Holds one venue's details as text. The seven-argument constructor fills every field and the
 * getters only read them. There are no setters, so a Venue made with the no-argument constructor
 * keeps all seven fields null.
 */
package com.pelrivex.waktusolat.lab.foursquare;

/**
 * One mosque or halal food place near the user, as the venue search returns it.
 */
public class Venue {
	private String id;
	private String name;
	/**
	 * Distance, latitude and longitude are stored as strings. Code that compares or computes with
	 * them must parse them first.
	 */
	private String distance;
	private String city;
	private String imageUrl;
	private String latitude;
	private String longitude;

	public Venue() {
	}

	public Venue(String id, String name, String distance, String city, String imageUrl, String latitude, String longitude) {
		this.id = id;
		this.name = name;
		this.distance = distance;
		this.city = city;
		this.imageUrl = imageUrl;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDistance() {
		return distance;
	}

	public String getCity() {
		return city;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}
}

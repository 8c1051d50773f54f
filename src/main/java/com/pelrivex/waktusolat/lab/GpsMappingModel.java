package com.pelrivex.waktusolat.lab;

/**
 * One row of the table that maps a geocoder place name to the zone place name.
 */
public class GpsMappingModel {
	private int id;
	private String location;
	private String mappingLocation;

	public void setId(int id) {
		this.id = id;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * The zone place name used in place of the geocoder name from getLocation.
	 */
	public String getMappingLocation() {
		return mappingLocation;
	}

	public void setMappingLocation(String mappingLocation) {
		this.mappingLocation = mappingLocation;
	}
}

package com.pelrivex.waktusolat.lab.solat;

import android.hardware.GeomagneticField;
import android.location.Location;

public class Kiblat  {
	/**
	 * Bearing in degrees from true north, set once in the constructor.
	 */
	private float mQiblahAngle;//direction of Qibla
	private double mLatitude,mLongitude;//location
	private float mDeclination;//magnetic declination
	private long mLocationId;
	private static final double MAKKAH_LATITUDE = 21.4225;//degree
	private static final double MAKKAH_LONGITUDE = 39.8262;//degree

	public Kiblat(double lat,double lon) {//constructor
		mQiblahAngle = findQiblahAngle(lat, lon);
		mLongitude=lon;
		mLatitude=lat;
		// Zero altitude and the current time; the declination is fixed at construction and does
		// not follow later moves.
		GeomagneticField gmf = new GeomagneticField((float)mLatitude,
				(float)mLongitude, 0f,System.currentTimeMillis());
		mDeclination = gmf.getDeclination();	
	}

	public Kiblat(Location location) {
		this(location.getLatitude(),location.getLongitude());
	}
	/**
	 * Finds the Qibla angle, this is the angle at which the Makkah kabah is, 
	 * from True North(0 degrees), where true north
	 * is a point at some latitude on the geographic vertical line that passes through the given location 
	 * and the Earth's geographic North Pole.
	 * this math routine will work worldwide except in some cases the finals and paths can clash if executed 
	 * at the Geographic North or Geographic South Pole, but during such a rare case Qiblah can be taken as straight up or straight down
	 *  
	 * @param lat latitude of location on Earth
	 * @param longi longitude of location on Earth
	 * @return Qiblah angle in degrees .
	 */
	public float findQiblahAngle(double lat, double longi){
		// Great-circle initial bearing: atan2(sin dLon, cos lat1 tan lat2 - sin lat1 cos dLon),
		// giving -180..180 before fixangle.
		float brng = (float)Math.atan2(Math.sin(Math.toRadians(MAKKAH_LONGITUDE)-Math.toRadians(longi)), 
									   (Math.cos(Math.toRadians(lat))*Math.tan(Math.toRadians(MAKKAH_LATITUDE))) - 
									   (Math.sin(Math.toRadians(lat))*Math.cos(Math.toRadians(MAKKAH_LONGITUDE)-Math.toRadians(longi))) 
											);
		brng = (float)Math.toDegrees(brng);
		return (float)Utils.fixangle(brng);
		
	}

	/**
	 * Qibla bearing from true north, rounded to whole degrees.
	 */
	public double findQiblahAngle2(double lat, double lon){

		//kaaba location in radians, user location converted to radians
		double kaaba_latitude =  0.37389315900848524;
		double kaaba_longitude = 0.6950983185577657;
		double User_location_latitude = Math.PI *lat/180;
		double User_location_longitude = Math.PI *lon/180;

		return Math.round(57.29577951308232 * Math.atan2(Math.sin(kaaba_longitude-User_location_longitude),
				Math.cos(User_location_latitude)*Math.tan(kaaba_latitude)-Math.sin(User_location_latitude)*Math.cos(kaaba_longitude-User_location_longitude)));

	}

	/**
	 * Gives the x, y offset of the Qibla marker on an ellipse of half-sizes w and h; at azimuth
	 * equal to the Qibla angle it is (0, h).
	 */
	public int[] findQiblahPosition(int w, int h,float azimuth){
		//azimuth is absolute to true north
		double angle=(azimuth-mQiblahAngle);
		angle=Math.toRadians(angle);
		int[] ret=new int[2];
		//using distance from (0,0) as 1 and assuming pythagorus's theorm
		ret[0]=(int)(w*Math.sin(angle));
		ret[1]=(int)(h*Math.cos(angle));
		return ret;
	}

	///getters	
	public float getDeclination() {
		return mDeclination;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public float getQiblahAngle() {
		return mQiblahAngle;
	}
}

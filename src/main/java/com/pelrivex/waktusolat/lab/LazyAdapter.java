/*
 * Binds a list of Venue objects to list rows that show each venue's name, image, distance, id and
 * city. getView inflates a row only when no recycled view is given, and keeps the row's child
 * views in a ViewHolder stored as its tag, so later binds skip the lookups. Images load through
 * UrlImageViewHelper over a placeholder drawable. The fromServer flag, fixed at construction,
 * decides whether distances are read as meters or kilometers. The list is held by reference, so
 * clearData empties the caller's list too.
 */
package com.pelrivex.waktusolat.lab;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrivex.waktusolat.lab.foursquare.Venue;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class LazyAdapter extends BaseAdapter {

	private Activity activity;
    private ArrayList<Venue> data;
    private ContentResolver cr;
    private LayoutInflater inflater=null;
    private boolean fromServer = false;
    DecimalFormat dec = new DecimalFormat("#0.0");
    
    public LazyAdapter(Activity a, ContentResolver cr, ArrayList<Venue> d, boolean isFromServer) {
        activity = a;
        this.cr = cr;
        this.fromServer = isFromServer;
        data = d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself rather than the Venue, the same value that getItemId gives.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        ViewHolder holder;
       
        if (convertView == null) {
        	 // One device model gets the list_row_mega layout. That layout must hold the same view
        	 // ids, since the holder lookups below are shared by both layouts.
        	 if(Build.MODEL.equals("GT-I9205")) {
        		 vi = inflater.inflate(R.layout.list_row_mega, null);
        	 } else {
        		 vi = inflater.inflate(R.layout.list_row, null);
        	 }
        	 
        	 holder = new ViewHolder();
        	 
             holder.name = (TextView) vi.findViewById(R.id.json_name);
             holder.distance = (TextView) vi.findViewById(R.id.json_place);
             holder.city = (TextView) vi.findViewById(R.id.json_city);
             holder.address = (TextView) vi.findViewById(R.id.json_address);
             holder.thumb_image = (ImageView) vi.findViewById(R.id.list_image);
             holder.thumb_image.setAnimation(null); 
             
         	 vi.setTag(holder);
         }
         else
         { 
           holder = (ViewHolder)vi.getTag();
         }
        
        Venue contact = new Venue();
        contact = data.get(position);
        
        holder.venue = data.get(position);
        UrlImageViewCallback iC = null;
        
        // Empty, null or "original" image URLs skip loading and show the placeholder, as a recycled
        // row may still show another venue's image.
        if(contact.getImageUrl()!=null && contact.getImageUrl().length() > 0 && !contact.getImageUrl().equals("original")) {
        	
        	iC = new UrlImageViewCallback() {
                public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                    // Only images fetched from the network animate, while cached ones appear at
                    // once. The scale runs from 0 to full size about the view's center over 300
                    // ms, overshooting slightly before it settles.
                    if (!loadedFromCache) {
                    	
                        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                        scale.setDuration(300);
                        scale.setInterpolator(new OvershootInterpolator());
                        imageView.startAnimation(scale);
                    }
                }
            };
        	UrlImageViewHelper.setUrlDrawable(holder.thumb_image, contact.getImageUrl(), R.drawable.mosque_img_data, iC);
        } else {
        	UrlImageViewHelper.setUrlDrawable(holder.thumb_image, null, R.drawable.mosque_img_data);
        }
        
        holder.name.setText(contact.getName());
        String dist = contact.getDistance() + " m";
        
        // Local distances are meters. A trimmed string longer than three characters, such as
        // "1523", becomes 1.523 and prints as "1.5 km", while "850" stays "850 m". Server
        // distances are already kilometers and are only formatted, so "2.34" gives "2.3 km". A
        // non-numeric value that reaches parseDouble throws NumberFormatException out of getView.
        if(!fromServer) {
        	if(contact.getDistance().trim().length()>3) {
        		dist = dec.format(Double.parseDouble(contact.getDistance()) * 0.001) + " km";
        	}
        } else {
        	dist = dec.format(Double.parseDouble(contact.getDistance())) + " km";
        }
        
        // The trimmed city goes into the address view, which is set GONE when the city is blank.
        // The json_city view gets the venue id at the end.
        if(contact.getCity().trim().length() > 0) {
        	holder.address.setText(contact.getCity().trim());
        	holder.address.setVisibility(View.VISIBLE);
        } else {
        	holder.address.setVisibility(View.GONE);
        	
        }
        	
        holder.distance.setText(dist);
        holder.city.setText(contact.getId());
        
        
        return vi;
    }
    
    public void clearData() {
        // clear the data
        data.clear();
    }
    
    static class ViewHolder {
        TextView name;
        TextView distance;
        TextView city;
        TextView address;
        ImageView thumb_image;
        Venue venue;
    } 
}

/*
 * Binds a list of halal Venue objects to rows with a name, image and distance, reusing recycled
 * rows through a ViewHolder kept as the row tag. Images load through UrlImageViewHelper over a
 * halal placeholder. The fromServer flag, set at construction, decides whether distances are
 * meters or kilometers. Three private helpers turn HTML into spannable text whose links are
 * handled in code. setTextViewHTML swaps each URLSpan for a ClickableSpan through
 * makeLinkClickable, and setLinkedDescription builds a Foursquare venue link that opens through an
 * ACTION_VIEW intent. The list is held by reference, so clearData empties the caller's list.
 */
package com.pelrivex.waktusolat.lab;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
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

public class LazyHalalAdapter extends BaseAdapter {

	private Activity activity;
    private ArrayList<Venue> data;
    private ContentResolver cr;
    private LayoutInflater inflater=null;
    private boolean fromServer = false;
    DecimalFormat dec = new DecimalFormat("#0.0");
    
    public LazyHalalAdapter(Activity a, ContentResolver cr, ArrayList<Venue> d, boolean isFromServer) {
        activity = a;
        this.cr = cr;
        this.fromServer = isFromServer;
        data = d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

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
        	 // Two device models get the list_row_halal_mega layout. It must carry the same view
        	 // ids that the holder looks up.
        	 if(Build.MODEL.equals("GT-I9205") || Build.MODEL.equals("GT-I9200")) {
        		 vi = inflater.inflate(R.layout.list_row_halal_mega, null);
        	 } else {
        		 vi = inflater.inflate(R.layout.list_row_halal, null);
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
        // row may still show an earlier venue's image.
        if(contact.getImageUrl()!=null && contact.getImageUrl().length() > 0 && !contact.getImageUrl().equals("original")) {
        	
        	iC = new UrlImageViewCallback() {
                public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                    // Cached images show at once. Network loads scale from nothing to full size
                    // around the view's center over 300 ms, overshooting a little.
                    if (!loadedFromCache) {
                    	
                        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                        scale.setDuration(300);
                        scale.setInterpolator(new OvershootInterpolator());
                        imageView.startAnimation(scale);
                    }
                }
            };
        	UrlImageViewHelper.setUrlDrawable(holder.thumb_image, contact.getImageUrl(), R.drawable.halal_data, iC);
        } else {
        	UrlImageViewHelper.setUrlDrawable(holder.thumb_image, null, R.drawable.halal_data);
        }
        
        holder.name.setText(contact.getName());
        String dist = contact.getDistance() + " m";
        
        // Local distances are meters, converted only when the trimmed string is longer than three
        // characters: "2048" becomes 2.048 and prints as "2.0 km", while "640" stays "640 m".
        // Server distances are already kilometers, so "3.17" prints as "3.2 km". Non-numeric input
        // throws NumberFormatException.
        if(!fromServer) {
        	if(contact.getDistance().trim().length()>3) {
        		dist = dec.format(Double.parseDouble(contact.getDistance()) * 0.001) + " km";
        	}
        } else {
        	dist = dec.format(Double.parseDouble(contact.getDistance())) + " km";
        }
        
        // The trimmed city fills the address view, and that view is set GONE when the city is
        // blank. The json_city view is never written here.
        if(contact.getCity().trim().length() > 0) {
        	holder.address.setText(contact.getCity().trim());
        	holder.address.setVisibility(View.VISIBLE);
        } else {
        	holder.address.setVisibility(View.GONE);
        	
        }
        	
        holder.distance.setText(dist);
        
        return vi;
    }
    
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        // The replacement ClickableSpan takes the URL span's exact start, end and flags. The
        // URLSpan is removed afterwards, so a tap on that text runs the new span's onClick instead
        // of opening the URL.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            
			public void onClick(View view) {
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    private void setLinkedDescription(TextView decription, final Venue venue)
    {
    	final String url = "https://foursquare.com/v/"+venue.getId()+"?ref=YOUR_FOURSQUARE_CLIENT_ID";
    	// Html.fromHtml turns the anchor into a URLSpan and the u tag into an UnderlineSpan over
    	// the same text.
    	String dec = "<a href='"+url+"'><u>open via foursquare</u></a>";
    	CharSequence sequence = Html.fromHtml(dec);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);

        // Only underline spans that touch the first ten characters are fetched. The underline
        // covers the whole link text, so its span is found, and a launcher is laid over that
        // span's range with its flags.
        UnderlineSpan[] underlines = strBuilder.getSpans(0, 10, UnderlineSpan.class);
        for(UnderlineSpan span : underlines) {
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            int flags = strBuilder.getSpanFlags(span);
            ClickableSpan myActivityLauncher = new ClickableSpan() {
                public void onClick(View view) {
                    Log.e("xx", "on click");
                    // A tap sends an ACTION_VIEW intent for the venue page, started from the
                    // adapter's activity.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(i);
                }
            };
            strBuilder.setSpan(myActivityLauncher, start, end, flags);
        }
        decription.setText(strBuilder);
        decription.setLinksClickable(true);
        // LinkMovementMethod is what passes taps on the text to the clickable spans. Without it,
        // the spans would not respond.
        decription.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    private void setTextViewHTML(TextView text, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // The span array is fetched before the loop, so replacing spans during the loop does not
        // change which spans are visited.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);    
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
       text.setText(strBuilder);
       text.setMovementMethod(LinkMovementMethod.getInstance());       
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

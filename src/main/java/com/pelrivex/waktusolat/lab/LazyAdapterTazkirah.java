/*
 * Binds TazkirahModel entries to rows that show a title, a posted-on date and a button that
 * deletes the entry once the user confirms. getView reuses recycled rows through a ViewHolder tag
 * and formats the entry's yyyy-MM-dd date for display. It compares that date with today to choose
 * the button's icon and whether the button responds. Confirming a delete removes the entry from
 * the shared list, refreshes the list, and then deletes the record through DBUtil. The list is
 * held by reference, so clearData and deletes change the caller's list.
 */
package com.pelrivex.waktusolat.lab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LazyAdapterTazkirah  extends BaseAdapter  {
	
	private Activity activity;
    private ArrayList<TazkirahModel> data;
    private ContentResolver cr;
    private LayoutInflater inflater=null;
    DecimalFormat dec = new DecimalFormat("#0.0");
    
    public LazyAdapterTazkirah(Activity a, ContentResolver cr, ArrayList<TazkirahModel> d) {
        activity = a;
        this.cr = cr;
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
        	 // Both branches inflate the same layout, so the device model makes no difference
        	 // here.
        	 if(Build.MODEL.equals("GT-I9205")) {
        		 vi = inflater.inflate(R.layout.list_row_tazkirah, null);
        	 } else {
        		 vi = inflater.inflate(R.layout.list_row_tazkirah, null);
        	 }
        	 
        	 holder = new ViewHolder();
        	 
             holder.name = (TextView) vi.findViewById(R.id.json_app_name);
             holder.version = (TextView) vi.findViewById(R.id.json_version);
             holder.deleteBtn = (ImageView) vi.findViewById(R.id.list_image);
             
             // The listener is made once per new row, kept in the holder to be put back on rows of
             // older entries, and reads the row position from the button tag, set again on every bind.
             holder.deleteBtn.setOnClickListener(holder.deleteListener = new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					
					// The position is read at click time from the tag set at the end of each bind.
					// So a recycled row deletes the entry it currently shows, not the one it was
					// first made for.
					final Integer pos = (Integer) view.getTag();
					final TazkirahModel taz = data.get(pos);
					
					final View vv = view;
					// Showing Alert Message
					 AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
		                
		             // Setting Dialog Title
		             alertDialog.setTitle("Tazkirah");
		             alertDialog.setIcon(R.drawable.pushbullet);
		 
		             // Setting Dialog Message
		             alertDialog.setMessage("Remove this tazkirah?");
		 
		             // Setting OK Button
		             alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int which) {
		                    // The cast to int selects remove by index. An Integer argument would
		                    // call remove(Object) instead, find no matching entry, and leave the
		                    // list unchanged.
		                    data.remove((int)pos);
		            		// The in-memory list and the view change first. The database delete
		            		// then uses the context of the button view captured when the dialog
		            		// was built.
		            		notifyDataSetChanged();
		                    DBUtil.deleteTazkirah(taz.getId(), vv.getContext());
		                 }
		             });
		 
		             // Setting Cancel Button
		             alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int which) {
		                     dialog.cancel();
		                 }
		             });
		 
		             // Showing Alert Dialog
		             alertDialog.show();
					
					
				}
            	 
             });
         	 vi.setTag(holder);
         }
         else
         { 
           holder = (ViewHolder)vi.getTag();
         }
        
        holder.tazkirah = data.get(position);
        // Both formatters are built on every bind. The same d MMM yyyy pattern formats both today
        // and the post date, so equal strings mean the entry was posted today.
        final SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy");
        
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); 
        holder.name.setText(data.get(position).getTitle());
        
try {
	    String dt2 = "";
	    dt2=format.format(new Date());
	    String tarikhPost = format.format( formatter.parse(data.get(position).getTarikh()) );
	    holder.version.setText("Posted on  " + tarikhPost);
		// Entries posted today get the pushbullet icon and have their delete listener removed; older
		// ones get it back, as the row may have shown today's entry before.
		if(dt2.equals(tarikhPost)) {
        	holder.deleteBtn.setImageResource(R.drawable.pushbullet);
        	holder.deleteBtn.setOnClickListener(null);
        } else {
        	holder.deleteBtn.setImageResource(R.drawable.ic_action_cancel_dark);
        	holder.deleteBtn.setOnClickListener(holder.deleteListener);
        }	
    
} catch (ParseException e) {
	// A tarikh that is not in yyyy-MM-dd form is shown as it is stored.
	e.printStackTrace();
	holder.version.setText("Posted on  " + data.get(position).getTarikh());
}

		// The tag is set after the try on every bind, including binds where parsing fails, so the
		// click handler always reads this row's current position.
		holder.deleteBtn.setTag(position);
        return vi;
    }
    
    public void clearData() {
        // clear the data
        data.clear();
    }
    
    static class ViewHolder {
        TextView name;
        TextView version;
        ImageView deleteBtn;
        View.OnClickListener deleteListener;
        TazkirahModel tazkirah;
    } 
}

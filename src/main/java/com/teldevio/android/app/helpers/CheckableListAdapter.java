/*
 * Adapts a list of items, each carrying an id, an icon resource, text and a checked flag. Callers
 * set flags by position and read them back as parallel arrays of texts and states, or as the ids
 * of the checked items. getView shows only the text and icon, recycling rows through a view
 * holder, and never displays the checked state.
 */
package com.teldevio.android.app.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.esterownik.android.ecoal.R;

public class CheckableListAdapter extends ArrayAdapter<CheckableListAdapter.CheckableItem> {
	Context context;

	
	/**
	 * The checked flag lives on the item rather than the row view, so it is not lost when getView
	 * recycles rows.
	 */
	public static class CheckableItem {
		protected boolean checked = false;
		protected int iconResId;
		protected String text;
		protected int id;

		public CheckableItem(int id, int iconResId, String item) {
			this.id = id;
			this.iconResId = iconResId;
			
			this.text = item;
		}
		
		public int getId() {
			return id;
		}
	}
	
	
	public CheckableListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);

		this.context = context;
	}

	public void setItemChecked(int position, boolean checked) {
		// getItem throws if position is outside 0..getCount()-1.
		getItem(position).checked = checked;
	}

	public CharSequence[] getTexts() {
		CharSequence[] texts = new CharSequence[getCount()];
		for(int i=0; i<getCount(); i++) { 
			texts[i] = getItem(i).text;
		}
		return texts;
	}
	
	public boolean[] getCheckedStates() {
		boolean[] states = new boolean[getCount()];
		for(int i=0; i<getCount(); i++) {
			states[i] = getItem(i).checked;
		}
		return states;
	}
	
	/**
	 * Ids come out in list order, duplicates included; when nothing is checked the array is empty.
	 */
	public int[] getCheckedIds() {
		ArrayList<Integer> checkedIdList = new ArrayList<Integer>();
		for(int i=0; i<getCount(); i++) {
			if(getItem(i).checked)
				checkedIdList.add(getItem(i).id);
		}
		
		int[] ids = new int[checkedIdList.size()];
		for(int i=0; i<checkedIdList.size(); i++) {
			ids[i] = checkedIdList.get(i);
		}
		return ids;
	}

	private class ViewHolder {  
		ImageView icon;
		TextView label; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckableItem item = getItem(position);
		ViewHolder holder;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflates a row only when no recycled view is supplied and caches its child views in the
		// tag, so recycled rows skip findViewById.
		if(convertView == null) {  
			convertView = inflater.inflate(R.layout.list_item, null);  
			
			holder = new ViewHolder();  
			holder.label = (TextView) convertView.findViewById(R.id.list_item_text);  
			holder.icon = (ImageView)convertView.findViewById(R.id.list_item_image);  
			convertView.setTag(holder);  
		} 
		else {  
			holder = (ViewHolder)convertView.getTag();  
	    }  

		holder.label.setText(item.text);  
		
		if(item.iconResId != 0) {
	    	holder.icon.setImageResource(item.iconResId);
	    }
	    else {
	    	// Clears the icon explicitly; otherwise a recycled row would keep the previous item's
	    	// image.
	    	holder.icon.setImageDrawable(null);
	    }  

	    return convertView;
	}
}

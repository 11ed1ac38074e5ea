/*
 * Feeds a list of menu strings to a list view, one inflated list_row per entry, and reports a
 * tapped row by posting a Message to Fragment_UI_NavigationBar. getView inflates a row only when
 * it gets no recycled view. It caches the row's container and label in a ViewHolder kept as the
 * view tag, then rebinds text and position on every call. The menu list and the last tapped row
 * are static, so every adapter instance shares them.
 */
package com.talvatra.libUiFragments.navigationBar;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.talvatra.libUiFragments.R;

import java.util.ArrayList;

public class BasicAdapter extends BaseAdapter {
	/***********	for holder */
	
	private static class ViewHolder {
		public TableLayout  m_RawContainer;
		public TextView		m_textViewLabel;
		public int			m_Position;
	}
	
	/************  Properties *******************/
	
	private static ArrayList<String> sAllMenuText;	
	private LayoutInflater 	m_LayoutInflater;

	/**
	 * Static, so a single last-tapped row is tracked across all adapter instances, and the row
	 * view stays referenced until a later tap replaces it.
	 */
	private static TableLayout m_LastRawContainer;
	
	/**********   Consts	***********************/
    private final static int SENSOR_ITEM = 1;
    
    /*****************  C'tor   ****************/
    
	private Context m_Context;
	
    public BasicAdapter(final Context context, final ArrayList<String> menuTextList) {
        m_Context = context;
        // Assigns the shared static list, so building a new adapter also changes what earlier
        // instances return from getCount and getView.
        sAllMenuText = menuTextList;
        
        m_LayoutInflater = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
    }
    
    @Override
    public int getCount() {
        return sAllMenuText.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) { 
        // A ViewHolder keeps references to children views to avoid unnecessary calls to findViewById() on each row.
        ViewHolder viewHolder = null;

        // When convertView is not null, we can reuse it directly, there is no need to reinflate it.
        if (convertView == null) {
        	viewHolder = new ViewHolder();
        	convertView = m_LayoutInflater.inflate(R.layout.list_row, null);
    	    viewHolder.m_RawContainer = (TableLayout) convertView.findViewById(R.id.container);
    	    viewHolder.m_textViewLabel = (TextView) convertView.findViewById(R.id.txt);
    	    final TableLayout rawContainer = viewHolder.m_RawContainer;
    	    final ViewHolder holder = viewHolder;
    	    viewHolder.m_RawContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					/***	reset the back ground color of the last clicked row */
					if (m_LastRawContainer != null) {
						m_LastRawContainer.setBackgroundColor(m_Context.getResources().getColor(R.color.transperate));
					}
					
					m_LastRawContainer = rawContainer;
					
					Message msg = Message.obtain();
					msg.what = 1;
					// Reads the position when the row is tapped, not when it was inflated, because
					// getView rewrites m_Position whenever the recycled row is rebound; a row
					// inflated for item 0 and reused for item 7 reports item 7.
					msg.obj = sAllMenuText.get(holder.m_Position);
					Fragment_UI_NavigationBar.sendMessage(msg);
				}
			});

        	convertView.setTag(viewHolder);
        } else {
            // ViewHolder pattern
            viewHolder = (ViewHolder)convertView.getTag();
        }

        viewHolder.m_Position = position;
        viewHolder.m_textViewLabel.setText(sAllMenuText.get(position));
        
        return convertView;
    }
    
	@Override
	public Object getItem(int position) {
        // Positions past the end give null instead of ArrayList's IndexOutOfBoundsException; a
        // negative position still throws.
        if(position >= sAllMenuText.size()) {
        	return null;
        }
		return sAllMenuText.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}  
	
	@Override
	public int getItemViewType(final int sensorIndex) {
		return SENSOR_ITEM;
	}

}// end of BasicAdapter

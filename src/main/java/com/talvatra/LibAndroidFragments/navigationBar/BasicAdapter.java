/*
 * Lists strings as single text rows and, when a row is tapped, sends Fragment_UI_NavigationBar a
 * message with what set to 1 and the row's string as obj. The string list and the last tapped row
 * are static, so constructing a new adapter swaps the list for every instance and the tap state is
 * shared across instances. Each inflated row gets one click listener, and getView stores the row's
 * current position in its ViewHolder so that the listener reads the right string after the row is
 * recycled.
 */
package com.talvatra.LibAndroidFragments.navigationBar;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.talvatra.libgraphfragments.R;

import java.util.ArrayList;

public class BasicAdapter extends BaseAdapter {

	private Context m_Context = null;
	private LayoutInflater m_LayoutInflater;
	/**
	 * Static: every instance reads the list passed to the most recently constructed adapter.
	 */
	static private ArrayList<String> sAllMenuText;
	/**
	 * Row tapped last; its background is set to the transperate colour resource when another row
	 * is tapped.
	 */
	private static TableLayout m_LastRawContainer = null;
	private static final int SENSOR_ITEM = 1;
	@Override
	public int getCount(){
		return sAllMenuText.size();
	}

	@Override
	public int getItemViewType(int position) {
		// All rows share one layout, so a single view type lets any recycled row be reused for any
		// position.
		return SENSOR_ITEM;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public BasicAdapter(Context context,ArrayList<String> allMenuText){
		m_Context = context;
		sAllMenuText = allMenuText;
		m_LayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView,ViewGroup parent) {	
		if(convertView == null){
			final ViewHolder viewHolder = new ViewHolder();
			// Inflated without a parent, so layout params declared on the XML root are not
			// applied.
			convertView = m_LayoutInflater.inflate(R.layout.list_row, null);
			
			viewHolder.m_RawContainer = (TableLayout)convertView.findViewById(R.id.container);
			viewHolder.m_textViewLabel = (TextView)convertView.findViewById(R.id.txt);

			viewHolder.m_RawContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {	
					if(m_LastRawContainer != null){
						m_LastRawContainer.setBackgroundColor(m_Context.getResources().getColor(R.color.transperate));
					}
					// Stored before sending, so the next tap resets this row's background.
					m_LastRawContainer = viewHolder.m_RawContainer;
					Message msg = Message.obtain();
					msg.what = 1;
					//send the pressed item text so the navigation bar knows how to handle the press
					msg.obj = (sAllMenuText.get(viewHolder.m_Position));
					Fragment_UI_NavigationBar.sendMessage(msg);
				}
			});
			convertView.setTag(viewHolder);
		}
		ViewHolder holder = ((ViewHolder)convertView.getTag());
		// recycled rows must report the item they currently show
		holder.m_Position = position;
		String bleName = sAllMenuText.get(position);
		holder.m_textViewLabel.setText(bleName);

		return convertView;
	}

	@Override
	public Object getItem(int i) {
		// Returns null past the end instead of throwing.
		if(i >= sAllMenuText.size())
			return null;
		return sAllMenuText.get(i);
	}

	/** this class holds the view per item in the list rows */
	private static class ViewHolder {
		public TextView m_textViewLabel ;
		public TableLayout m_RawContainer;
		public int m_Position;
	}
}

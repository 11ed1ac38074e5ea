/*
 * Shows the terms of use as list rows built from a string array resource. On Agree it stores a
 * flag that LaunchActivity reads, so the terms are not shown again, and then opens login.
 */
package com.talvatra.einsteindesktop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class TermsOfUseActivity extends BaseActivity {

	ListView mListView;
	TermsOfUseListAdapter mAdapter;
	String[] mDataSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_of_use);

		// The adapter reads this array directly, so it must be loaded before the adapter is
		// attached.
		mDataSource = getResources().getStringArray(R.array.terms_of_use_content);
		mListView = (ListView) findViewById(R.id.listViewTermsOfUse);
		mAdapter = new TermsOfUseListAdapter();
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		findViewById(R.id.textView_Agree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = getSharedPreferences("einsteinWorld",
						Context.MODE_PRIVATE).edit();
				// Writes false to the same preferences file and key that LaunchActivity checks;
				// there, the default of true shows the terms.
				editor.putBoolean("displayTermsOfConditions", false).apply();
				editor.commit();

				startActivity(new Intent(TermsOfUseActivity.this, LoginActivity.class));
				finish();

			}
		});
	}

	class TermsOfUseListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero rows when the array is absent.
			return mDataSource != null ? mDataSource.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return mDataSource[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				try {
					convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_terms_of_use_row, null);
				} catch (Exception e) {

				}
			}

			TextView title = (TextView) convertView.findViewById(R.id.title);
			TextView details = (TextView) convertView.findViewById(R.id.details);
			String textToDisplay = mDataSource[position];
			// entries are "title#details"; entries without '#' show the title only
			String[] splitByHash = textToDisplay.split("#");
			// Example: "Privacy#We keep data" shows the title Privacy with its details; any third
			// '#' part is not shown.
			if ((splitByHash != null) && (splitByHash.length > 1)) {
				// Visibility is set in both branches because convertView may be a recycled row
				// from the other case.
				details.setVisibility(View.VISIBLE);
				title.setText(splitByHash[0]);
				details.setText(splitByHash[1]);
			} else {
				title.setText(textToDisplay);
				details.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			View contentView;
		}
	}
}

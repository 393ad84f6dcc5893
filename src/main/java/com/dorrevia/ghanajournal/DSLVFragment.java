package com.dorrevia.ghanajournal;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the channels of mCategory (all categories when it is null, as from Home) in their stored
 * order and moves a row up or down with its buttons. Each move stores the whole order and asks the
 * board to reload. The fields keep the names ShuffleActivity sets; the drag-sort library is not
 * used, so only sortEnabled and dragEnabled are read, and there are no header or footer rows.
 */
public class DSLVFragment extends Fragment {

	int removeMode;
	boolean removeEnabled;
	int dragStartMode;
	boolean sortEnabled = true;
	boolean dragEnabled = true;
	String mCategory;
	String mCode;

	private Settings mSettings;
	private List<CountryFeed> mList;
	private ArrayAdapter<CountryFeed> mAdapter;

	public static DSLVFragment newInstance(Context ctx, int headers, int footers) {
		return new DSLVFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = (ListView) inflater.inflate(R.layout.dslv_fragment, container, false);
		mSettings = new Settings(getActivity());
		// A fragment restored without ShuffleActivity's fields has no code and lists nothing.
		mList = mCode == null ? new ArrayList<CountryFeed>() : mSettings.getCountryFeedSorted(mCode, mCategory, 0);
		mAdapter = new ArrayAdapter<CountryFeed>(getActivity(), R.layout.dslv_row, R.id.dslv_name, mList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(R.id.dslv_name)).setText(getItem(position).getName());
				setMoveButton(row.findViewById(R.id.dslv_up), position, position - 1);
				setMoveButton(row.findViewById(R.id.dslv_down), position, position + 1);
				return row;
			}
		};
		list.setAdapter(mAdapter);
		return list;
	}

	private void setMoveButton(View button, final int from, final int to) {
		button.setEnabled(sortEnabled && dragEnabled && to >= 0 && to < mList.size());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				move(from, to);
			}
		});
	}

	private void move(int from, int to) {
		Collections.swap(mList, from, to);
		mAdapter.notifyDataSetChanged();
		for (int i = 0; i < mList.size(); i++) {
			mSettings.updateFeedPosition(mCode, mList.get(i).getCategory(), mList.get(i).getName(), i);
		}
		mSettings.setReloadFeedBoard(true);
	}
}

/*
 * Feeds a list of IMS objects to an Android list widget, drawing each row as a ProtocolView filled
 * through setIms. The list can be replaced later with setProtocolList, and a null list counts as
 * empty, so getCount reports zero rows.
 */
package com.cylatra.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cylatra.kernel.IMS;

import java.util.List;

public class ProtocolListAdapter extends BaseAdapter {

	private List<IMS> protocolList;
	private Context context;

	public ProtocolListAdapter(List<IMS> protocolList, Context context) {
		this.protocolList = protocolList;
		this.context = context;
	}

	public void setProtocolList(List<IMS> protocolList) {
		this.protocolList = protocolList;
		// The invalidation first, so a list view drops its rows and then takes the new count.
		notifyDataSetInvalidated();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return protocolList == null ? 0 : protocolList.size();
	}

	@Override
	public Object getItem(int position) {
		return protocolList == null ? null : protocolList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProtocolView protocolView;
		// A recycled row is reused by casting it, which holds only while every view handed back to
		// this adapter was made by it.
		if (convertView == null) {
			protocolView = new ProtocolView(context);
		} else {
			protocolView = (ProtocolView) convertView;
		}
		protocolView.setIms(protocolList.get(position));
		return protocolView;
	}
}

/*
 * Maps a list of IMS objects to ProtocolSpinnerView rows for a spinner. It reuses a recycled view
 * when one is passed and refills it with setIms. The list can be swapped with setProtocolList, and
 * a null list reads as empty.
 */
package com.cylatra.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cylatra.kernel.IMS;

import java.util.List;

public class ProtocolSpinnerAdapter extends BaseAdapter {

	private List<IMS> protocolList;
	private Context context;

	public ProtocolSpinnerAdapter(List<IMS> protocolList, Context context) {
		this.protocolList = protocolList;
		this.context = context;
	}

	public void setProtocolList(List<IMS> protocolList) {
		this.protocolList = protocolList;
		// Both notifications go out after the swap: the invalidation first, so observers drop their
		// cached state and then see the new list.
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
		// Every row reports id 0, so callers cannot tell rows apart by id and position is the only
		// key.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProtocolSpinnerView protocolView;
		// A new view inflates its own layout once, and a recycled one skips that cost.
		if (convertView == null) {
			protocolView = new ProtocolSpinnerView(context);
		} else {
			protocolView = (ProtocolSpinnerView) convertView;
		}

		protocolView.setIms(protocolList.get(position));
		return protocolView;
	}
}

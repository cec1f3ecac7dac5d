/*
 * Compact row view that inflates its layout into itself once at construction and, on each setIms
 * call, shows a name and an icon for the given IMS.
 */
package com.cylatra.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.kernel.IMS;
import com.cylatra.util.Lang;
import com.cylatra.util.ResourceLocator;

public class ProtocolSpinnerView extends FrameLayout {

	public ProtocolSpinnerView(Context context) {
		super(context);
		loadLayout(context);
	}

	private void loadLayout(Context context) {
		LayoutInflater.from(context).inflate(R.layout.protocol_spinner_view,
				this);
	}

	public void setIms(IMS ims) {
		TextView login = (TextView) findViewById(R.id.nameField);
		ImageView imageView = (ImageView) findViewById(R.id.protocolImage);
		// Without a user contact the IMS name is shown. Otherwise the contact's best name is
		// shown, with the localized unknown-contact string passed as a fallback.
		if (ims.getUserContact() == null){
			login.setText(ims.getName());
		} else {
			login.setText(ims.getUserContact().getBestName(Lang.get(getContext(), R.string.unknownContact)));
		}
		imageView.setImageDrawable(ResourceLocator.getImsIcon(ims,
				getResources(), true));
	}

}

package com.cylatra.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.cylatra.kernel.Smile;
import com.cylatra.kernel.SmileProcessor;

import java.util.ArrayList;

public class SmilePanel extends TableLayout {
	private static final int SMILES_PER_ROW_PORTRAIT = 5;
	private static final int SMILES_PER_ROW_LANDSCAPE = 15;
	public interface SmileClickListener {
		public void onSmileClick(Smile smile);
	}
	
	private class SmileViewClickListener implements View.OnClickListener {
		private Smile smile;
		
		private SmileViewClickListener(Smile smile) {
			this.smile = smile;
		}
		
		@Override
		public void onClick(View v) {
			dispatchClick(smile);
		}
	}
	
	private SmileClickListener listener;
	
	public SmilePanel(Context context) {
		super(context);
		init(context);
	}
	
	public SmilePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		SmileProcessor smileProcessor = SmileProcessor.getInstance(getContext());
		// The row width depends on orientation only at construction time; a panel built in
		// portrait keeps 5 per row after rotation.
		int smilesPerRow = SMILES_PER_ROW_PORTRAIT;
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			smilesPerRow = SMILES_PER_ROW_LANDSCAPE;
		
		// The smiles are copied into a list so they can be read by index.
		ArrayList<Smile> smiles = new ArrayList<Smile>(smileProcessor.getSmiles());
		int i = 0;
		// Smiles fill rows left to right, e.g. 12 smiles in portrait give rows of 5, 5 and 2.
		while (i < smiles.size()) {
			TableRow row = new TableRow(context);
			row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 17));
			// the last row may hold fewer smiles than smilesPerRow
			for (int k = 0; k < smilesPerRow && i < smiles.size(); k++, i++) {
				ImageView view = new ImageView(context);
				view.setLayoutParams(new TableRow.LayoutParams(45, 45));
				Smile smile = smiles.get(i);
				view.setScaleType(ImageView.ScaleType.CENTER);
				view.setImageDrawable(smile.getImage());
				view.setOnClickListener(new SmileViewClickListener(smile));
				row.addView(view);
			}
			addView(row);
			row.setMinimumHeight(50);
		}
		setStretchAllColumns(true);
	}

	public void setListener(SmileClickListener listener) {
		this.listener = listener;
	}

	private void dispatchClick(Smile smile) {
		if (listener != null)
			listener.onSmileClick(smile);
	}
}

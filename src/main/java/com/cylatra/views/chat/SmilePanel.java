/*
 * Builds a fixed table of smile images from the SmileProcessor's list when constructed, and
 * forwards taps on them to one listener. init copies the list and fills rows left to right, five
 * per row in portrait and fifteen in landscape, so 23 smiles in portrait give rows of 5, 5, 5, 5
 * and 3. Each image has its own click listener holding its smile, which calls dispatchClick.
 */
package com.cylatra.views.chat;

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
import java.util.List;

public class SmilePanel extends TableLayout {

    private static final int SMILES_PER_ROW_PORTRAIT = 5;
    private static final int SMILES_PER_ROW_LANDSCAPE = 15;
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

        // Orientation is read only here, so the row width is fixed when the panel is built.
        int orientation = getContext().getResources().getConfiguration().orientation;
        int smilesPerRow = (orientation == Configuration.ORIENTATION_LANDSCAPE)?
                SMILES_PER_ROW_LANDSCAPE : SMILES_PER_ROW_PORTRAIT;
        List<Smile> smiles = new ArrayList<Smile>(smileProcessor.getSmiles());

        int smilesAdded = 0;
        // An empty list adds no rows; the inner loop's second test ends the last, shorter row.
        while (smilesAdded < smiles.size()) {
            TableRow row = new TableRow(context);
            // The third argument is the row's layout weight.
            row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 17));
            for (int i = 0; i < smilesPerRow && smilesAdded < smiles.size(); i++) {
                ImageView view = new ImageView(context);
                // Each cell is 45 by 45 pixels, with the image centred and unscaled.
                view.setLayoutParams(new TableRow.LayoutParams(45, 45));
                Smile smile = smiles.get(smilesAdded);
                view.setScaleType(ImageView.ScaleType.CENTER);
                view.setImageDrawable(smile.getImage());
                view.setOnClickListener(new SmileViewClickListener(smile));
                row.addView(view);
                ++smilesAdded;
            }
            addView(row);
            // Each row is at least 50 pixels high.
            row.setMinimumHeight(50);
        }
        // Stretching all columns spreads the cells across the panel's width.
        setStretchAllColumns(true);
    }

    public void setListener(SmileClickListener listener) {
        this.listener = listener;
    }

    /**
     * Taps are dropped while no listener is set.
     */
    private void dispatchClick(Smile smile) {
        if(listener != null) listener.onSmileClick(smile);
    }

    private class SmileViewClickListener implements OnClickListener {

        private Smile smile;

        private SmileViewClickListener(Smile smile) {
            this.smile = smile;
        }

        @Override
        public void onClick(View view) {
            dispatchClick(smile);
        }
        
    }

    public interface SmileClickListener {
        public void onSmileClick(Smile smile);
    }
}

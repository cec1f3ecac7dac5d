/*
 * Shows every smile from the SmileProcessor in a grid and gives the example text of a chosen cell.
 * The adapter keeps no copy: the count, items and cell images are read from the processor's list
 * on each call, so each call sees the list as it is then.
 */
package com.cylatra.views.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cylatra.R;
import com.cylatra.kernel.Smile;
import com.cylatra.kernel.SmileProcessor;

public class SmilesGridView extends GridView {
    private SmilesGridAdapter adapter;

    public SmilesGridView(Context context) {
        this(context, null);
    }
    public SmilesGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    /**
     * Both shorter constructors end here with a null attribute set or style 0, so every instance
     * gets the adapter.
     */
    public SmilesGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        adapter = new SmilesGridAdapter(context);
        setAdapter(adapter);
    }

    /**
     * A position at or past the end gives an empty string rather than an exception.
     */
    public String getSmileText(int position) {
        return (position < adapter.getCount())? adapter.getItem(position).getExample() : "";
    }

    private class SmilesGridAdapter extends BaseAdapter {
        private SmileProcessor processor;

        private SmilesGridAdapter(Context context) {
            processor = SmileProcessor.getInstance(context);
        }

        @Override
        public int getCount() {
            return processor.getSmiles().size();
        }

        @Override
        public Smile getItem(int i) {
            return processor.getSmiles().get(i);
        }

        @Override
        public long getItemId(int i) {
            // Item ids are the positions themselves.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every cell can be selected and clicked.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // A new cell is an ImageView sized by the smile_view_edge dimension and centred
            // without scaling; a recycled cell is reused as it is, and only its image is replaced.
            if(convertView == null) {
                Context context = parent.getContext();
                imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                int size = (int) context.getResources().getDimension(R.dimen.smile_view_edge);
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(size,size);
                imageView.setLayoutParams(layoutParams);
            } else {
                imageView = (ImageView) convertView;
            }
            imageView.setImageDrawable(getItem(position).getImage());
            return imageView;
        }
    }

}

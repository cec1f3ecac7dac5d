package com.cylatra.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.service.enums.Metainfo;

/**
 * One line of a contact's details: a label above its value.
 */
public class MetainfoView extends LinearLayout {

    private final TextView label;
    private final TextView value;

    public MetainfoView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Padding is in raw pixels, not dp, so it looks smaller on dense screens.
        setPadding(8, 4, 8, 4);
        label = new TextView(context);
        value = new TextView(context);
        // Size is in sp; the label keeps the TextView default, so the value stands out.
        value.setTextSize(16);
        addView(label);
        addView(value);
    }

    public void set(String label, String value) {
        this.label.setText(label);
        this.value.setText(value);
    }

    /**
     * The label is the key's entry in the metainfoNames array, which follows the enum's order.
     */
    public void set(Metainfo key, String value) {
        set(getResources().getStringArray(R.array.metainfoNames)[key.ordinal()], value);
    }
}

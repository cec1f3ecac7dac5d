package com.cylatra.views;

import android.content.Context;
import android.widget.TextView;

import com.cylatra.kernel.IMS;

/**
 * One account row of the account list: its login or display name, tagged with the account id.
 */
public class ProtocolView extends TextView {
    /**
     * 0 until setAccountID or setIms is called.
     */
    private int accountID;

    public ProtocolView(Context context) {
        super(context);
        // Padding is in raw pixels and text size in sp.
        setPadding(8, 16, 8, 16);
        setTextSize(18);
    }

    public void setLogin(String login) {
        setText(login);
    }

    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }

    public int getAccountID() {
        return accountID;
    }

    /**
     * Name and id come from the same account, so the row's text and tag match.
     */
    public void setIms(IMS ims) {
        setLogin(ims.getName());
        setAccountID(ims.getId());
    }
}

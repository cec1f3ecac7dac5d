/*
 * Shows the user's name and avatar from one metacontact that merges the user's own contacts from
 * every account, with an optional alias from preferences. The panel refreshes on login, logoff,
 * account removal and alias changes; the other listener callbacks are left empty. It registers as
 * a weak listener on the account manager during inflation and removes itself when detached from
 * the window.
 */
package com.cylatra.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.app.Application;
import com.cylatra.kernel.Contact;
import com.cylatra.kernel.IMS;
import com.cylatra.kernel.IMSManager;
import com.cylatra.kernel.Message;
import com.cylatra.kernel.Metacontact;
import com.cylatra.kernel.Preferences;
import com.cylatra.kernel.Status;

/**
 * Panel that shows the user's name and picture.
 */
public class UserStatusPanel extends FrameLayout implements IMS.Listener
{
    private IMSManager manager;
    /**
     * The same object goes to the avatar view, so updates refill it in place rather than replacing
     * it.
     */
    private Metacontact metacontact = new Metacontact();
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
    
    public UserStatusPanel(Context context)
    {
        super(context);
        loadLayout(context);
    }

    public UserStatusPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadLayout(context);
    }

    public UserStatusPanel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        loadLayout(context);
    }

    private void loadLayout(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.contact_user_status_panel, this);
        
        manager = Application.instance().getImsManager();
        
        // Registered during inflation so that login and logoff events refresh the name.
        manager.addWeakListener(this);
        updateMetacontact();
        
        AvatarView avatarView = (AvatarView) findViewById(R.id.avatarView);
        avatarView.setContact(metacontact);
        avatarView.setStatusStripePosition(0);
        
        preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
            {
                // Preference changes to any key other than the alias are ignored.
                if (Preferences.Strings.USER_ALIAS.name().equals(key))
                    UserStatusPanel.this.update();
            }
        };
        
        Preferences.addListener(preferenceChangeListener, getContext());
        update();
    }

    private void updateMetacontact()
    {
        // Clearing first keeps contacts from piling up across refreshes.
        metacontact.clear();
        String userContactAlias = Preferences.Strings.USER_ALIAS.get(getContext(), "");
        
        // An empty alias counts as unset and leaves the cleared metacontact without one.
        if (!"".equals(userContactAlias))
            metacontact.setAliasName(userContactAlias);
        
        for (Contact contact : manager.getUserContacts())
            metacontact.addContact(contact);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Pairs with the addWeakListener call in loadLayout.
        manager.removeListener(this);
    }
    
    @Override
    public void onLogin(IMS ims)
    {
        update();
    }

    @Override
    public void onLogoff(IMS ims)
    {
        update();
    }

    @Override
    public void onError(IMS ims, Exception e)
    {
    }

    @Override
    public void onStatusChanged(Contact contact, Status status)
    {
    }

    @Override
    public void onNewMessage(Message message)
    {
    }

    public void onNewContactFetched(IMS ims, Contact contact)
    {
    }

    @Override
    public void onIMSRemoved(IMS ims)
    {
        update();
    }

    private void update()
    {
        // The metacontact must be refilled before the name is read from it.
        updateMetacontact();
        updateName();
    }

    private void updateName()
    {
        TextView userName = (TextView) findViewById(R.id.userName);
        userName.setText(metacontact.getNick());
    }
}

/*
 * Stands in front of a replaceable ContactDataProvider. When isWrapping() is true, each query is
 * forwarded to the wrapped provider; otherwise it gets a fallback answer: a blank ContactInfo, a
 * degenerate Transaction or an empty list. Clients register listeners with the wrapper, which
 * subscribes itself to the provider it wraps and relays each change event to them. wrap() moves
 * that subscription from the old provider to the new one, so listeners added here keep receiving
 * events after the provider is swapped.
 */
package com.cylatra.service.contacts;

import android.os.Looper;

import com.cylatra.service.Wrapper;
import com.cylatra.service.enums.Grouping;
import com.cylatra.service.enums.Sort;
import com.cylatra.views.contacts.ExpandableGroup;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ContactDataProviderWrapper
    extends Wrapper<ContactDataProvider, ContactDataProvider.Listener>
    implements ContactDataProvider, ContactDataProvider.Listener
{
    public ContactDataProviderWrapper(Looper uiLooper)
    {
        super(uiLooper);
    }

    /**
     * Fallback for both getContactInfo overloads when nothing is wrapped; the same instance is
     * returned for every id or token.
     */
    private ContactInfo contactInfo = new ContactInfo();


    @Override
    public ContactInfo getContactInfo(int imsId, String token)
    {
        if(isWrapping())
            return getWrapped().getContactInfo(imsId, token);
        else
            return contactInfo;
    }

    @Override
    public Transaction openTransaction(int imsId)
    {
        if(isWrapping())
            return getWrapped().openTransaction(imsId);
        else
            return Transaction.degenerate();
    }

    @Override
    public ContactInfo getContactInfo(int contactId)
    {
        if(isWrapping())
            return getWrapped().getContactInfo(contactId);
        else
            return contactInfo;
    }

    @Override
    @NotNull
    public List<ExpandableGroup<ContactInfo>> enumContacts(Grouping g, Sort s, boolean hideOffline)
    {
        if(!isWrapping())
        {
            // A new list on each call, so a caller that adds to it changes nothing shared.
            return new ArrayList<ExpandableGroup<ContactInfo>>();
        }
        return getWrapped().enumContacts(g, s, hideOffline);
    }

    @Override
    public void addContactInfoListener(Listener listener)
    {
        addListener(listener);
        // The new listener is handed to the wrapped provider's emitTransaction right after
        // registration; with nothing wrapped that call does nothing.
        emitTransaction(listener);
    }

    @Override
    public void removeContactInfoListener(Listener listener)
    {
        removeListener(listener);
    }

    @Override
    public void emitTransaction(Listener listener)
    {
        if(isWrapping())
            getWrapped().emitTransaction(listener);
    }

    @Override
    public void wrap(ContactDataProvider wrapped)
    {
        // The provider wrapped before stops relaying to this wrapper.
        if(isWrapping())
            getWrapped().removeContactInfoListener(this);
        super.wrap(wrapped);
        // Passing null leaves the wrapper subscribed to no provider.
        if(wrapped != null)
            wrapped.addContactInfoListener(this);
    }

    @Override
    public void onContactSetChanged(ContactDataProvider cdp, ContactDataProvider.TransactionInfo transInfo)
    {
        // The cdp argument is passed on unchanged, so listeners see the provider that raised the
        // event rather than this wrapper.
        for(Listener listener: getListeners())
            listener.onContactSetChanged(cdp, transInfo);
    }

    @Override
    public void onContactInfoChanged(ContactDataProvider cdp, int contactId)
    {
        for(Listener listener: getListeners())
            listener.onContactInfoChanged(cdp, contactId);
    }
}

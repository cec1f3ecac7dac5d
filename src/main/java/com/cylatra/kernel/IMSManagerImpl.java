/*
 * Keeps one live IMS object for each account record held by the ImsDataProvider. A Replicator over
 * ImsStore keeps the views in step with the provider's ImsInfo list, and ImsStore defines how a
 * view is matched to, built from and torn down for a record. The constructor runs the first update
 * and onImsSetChanged runs it again. Proxy and settings changes are pushed into the matching IMS,
 * outgoing messages are routed to the IMS that owns the contact, and shutdown hands teardown to
 * the replicator.
 */
package com.cylatra.kernel;

import android.util.SparseArray;

import com.cylatra.service.ComponentExecutionContext;
import com.cylatra.service.ImInterface;
import com.cylatra.service.TornadoComponent;
import com.cylatra.service.contacts.ContactInfo;
import com.cylatra.service.enums.ImsError;
import com.cylatra.service.ims.ImsDataProvider;
import com.cylatra.service.ims.ImsInfo;
import com.cylatra.service.messages.MessageDataProvider;
import com.cylatra.service.messages.MessageInfo;
import com.cylatra.util.replicator.PlainStore;
import com.cylatra.util.replicator.Replicator;
import com.cylatra.util.replicator.Store;

import java.util.List;

public class IMSManagerImpl extends TornadoComponent implements ImsDataProvider.Listener, MessageDataProvider.Listener, IMSManager {

    private Store<ImsInfo, IMS> store;
    private Replicator<ImsInfo, IMS> replicator;
    private ImInterface imInterface;

    public IMSManagerImpl(ComponentExecutionContext context, ImInterface imInterface) {
        super(context);

        store = new ImsStore();
        replicator = new Replicator<ImsInfo, IMS>(store);
        this.imInterface = imInterface;

        // Both listeners are registered before the first update reads the account list.
        imInterface.getImsDataProvider().addImsInfoListener(this);
        imInterface.getMessageDataProvider().addMessageListener(this);
        replicator.update(imInterface.getImsDataProvider().enumImsInfo());
    }

    private class ImsStore extends PlainStore<ImsInfo, IMS> {
        @Override
        protected boolean compare(IMS view, ImsInfo model) {
            return view.getId() == model.getId();
        }

        @Override
        public IMS createView(ImsInfo model) {
            // Order matters: the interface, proxy and id are set before restore, because restore
            // pushes the display name under that id through that interface.
            IMS result = IMS.create(model.getAccountType());
            result.setImInterface(imInterface);
            result.setProxyInfo(model.getProxyInfo());
            result.setId(model.getId());
            result.restore(model.getRestoreArgs());
            imInterface.getImsDataProvider().setImsDisplayName(model.getId(), result.getName());
            return result;
        }

        @Override
        public void destroyView(IMS view) {
            // The interface is detached first, so any notify calls made during logoff do nothing
            // for a record that is being removed.
            view.setImInterface(null);
            if (view.isLoggedIn()) {
                view.logoff();
            }
        }
    }

    @Override
    public void onImsSetChanged(ImsDataProvider source) {
        replicator.update(source.enumImsInfo());
    }

    @Override
    public void onImsDataChanged(ImsDataProvider source, int imsId, int mask) {
        ImsInfo ims = source.getImsInfo(imsId);
        IMS view = store.findView(ims);
        // A new proxy is used from the account's next login.
        if ((mask & ImsInfo.PROXY_INFO) != 0 && view != null) {
            view.setProxyInfo(ims.getProxyInfo());
        }
        // Changed settings: the account is logged off and restored in place rather than rebuilt,
        // and it is not logged in again here.
        if ((mask & ImsInfo.RESTORE_ARGS) != 0) {
            if (view != null && ims != null) {
                view.logoff();
                view.restore(ims.getRestoreArgs());
            }
        }
    }

    @Override
    public void onImsError(ImsDataProvider source, int imsId, ImsError err) {
    }

    @Override
    public void onMessageSendAttempt(MessageInfo messageInfo) {
        // The contact's imsId picks the owning account; if no running account has that id, the
        // message is not sent.
        ContactInfo contactInfo = imInterface.getContactDataProvider().getContactInfo(messageInfo.getContactId());
        IMS ims = findImsById(contactInfo.getImsId());
        if (ims != null) {
            ims.sendMessage(messageInfo);
        }
    }

    @Override
    public void onMessageStateChanged(MessageInfo messageInfo) {
    }

    @Override
    public void onIncomingUnreadMessagesSetChanged(SparseArray<List<MessageInfo>> unreadMsgs, int totalCount) {
    }

    @Override
    public boolean isAllImsOffline() {
        // An empty store also yields true.
        for (IMS ims : store.getViews()) {
            if (ims.isLoggedIn()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public IMS findImsById(int imsId) {
        // Linear scan over the views; returns null when no account has this id.
        for (IMS ims : store.getViews()) {
            if (ims.getId() == imsId) {
                return ims;
            }
        }
        return null;
    }

    @Override
    public Iterable<IMS> listAllIms() {
        return store.getViews();
    }

    @Override
    public void shutdown() {
        replicator.clear();
    }
}

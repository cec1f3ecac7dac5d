/*
 * Keeps one StateKeeper per IMS record known to the data provider and forwards provider events to
 * the matching keeper. The store's overrides pair a keeper with an ImsInfo by IMS id, build a
 * keeper for a new record and destroy an old one. The replicator is handed that store and
 * refreshed with the provider's full list at construction and whenever the set of records changes.
 * Keepers post their retries on the GUI thread handler of the execution context.
 */
package com.cylatra.kernel;

import com.cylatra.service.ComponentExecutionContext;
import com.cylatra.service.TornadoComponent;
import com.cylatra.service.enums.ImsError;
import com.cylatra.service.ims.ImsDataProvider;
import com.cylatra.service.ims.ImsInfo;
import com.cylatra.util.replicator.PlainStore;
import com.cylatra.util.replicator.Replicator;

public class StateKeeperManager extends TornadoComponent implements ImsDataProvider.Listener
{
    private final PlainStore<ImsInfo, StateKeeper> store = new PlainStore<ImsInfo, StateKeeper>()
    {
        @Override
        protected boolean compare(StateKeeper view, ImsInfo model)
        {
            // Matching is by IMS id only, so a changed record with the same id keeps its existing
            // keeper.
            return view.getIms().getId() == model.getId();
        }

        @Override
        public StateKeeper createView(ImsInfo model)
        {
            StateKeeper result = new StateKeeperImpl
                    (manager.findImsById(model.getId()), getExecutionContext().getGuiThreadHandler(), provider);
            // Starts the new keeper so it works toward the desired status right away.
            result.notifyStateChanged();
            return result;
        }

        @Override
        public void destroyView(StateKeeper view)
        {
            view.notifyDestroyed();
        }
    };
    private Replicator<ImsInfo, StateKeeper> replicator = new Replicator<ImsInfo, StateKeeper>(store);
    private ImsDataProvider provider;
    private IMSManager manager;

    public StateKeeperManager
            (ComponentExecutionContext ec,
             ImsDataProvider provider,
             IMSManager manager)
    {
        super(ec);
        this.provider = provider;
        this.manager = manager;
        provider.addImsInfoListener(this);
        replicator.update(provider.enumImsInfo());
    }

    @Override
    public void onImsDataChanged(ImsDataProvider provider, int imsId, int what)
    {
        // Every record change, whatever value what holds, just asks the keeper to recheck; ids
        // without a keeper are ignored.
        StateKeeper view = store.findView(provider.getImsInfo(imsId));
        if (null != view)
        {
            view.notifyStateChanged();
        }
    }

    @Override
    public void onImsSetChanged(ImsDataProvider provider)
    {
        replicator.update(provider.enumImsInfo());
    }

    @Override
    public void onImsError(ImsDataProvider provider, int id, ImsError error)
    {
        StateKeeper view = store.findView(provider.getImsInfo(id));
        if (null != view)
        {
            view.notifyError(error);
        }
    }

    /**
     * Passes the connectivity flag to every keeper; each one drops its pending retries and, when
     * state is true, checks again at once.
     */
    public void notifyInternetStateChanged(boolean state)
    {
        for (StateKeeper view : store.getViews())
        {
            view.notifyInternetStateChanged(state);
        }
    }

}

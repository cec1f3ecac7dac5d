/*
 * Base activity that ties registered ConverterPool instances to its lifecycle: each pool is
 * started in onResume, stopped in onPause and notified in onLowMemory. Subclasses add and remove
 * pools with registerPool and unregisterPool. The list is created on the first registration and
 * set back to null when it empties, so the callbacks do nothing while no pool is registered.
 */
package com.cylatra.activity;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cylatra.kernel.ConverterPool;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemoryControlActivity extends SherlockFragmentActivity {
    @Nullable
    private List<ConverterPool> pools;

    protected void registerPool(@NotNull ConverterPool pool) {
        if(pools == null)  {
            pools = new LinkedList<ConverterPool>();
        }

        pools.add(pool);
    }

    protected void unregisterPool(@NotNull ConverterPool pool) {
        if (pools != null) {
            pools.remove(pool);
            assert pools != null;
            if(pools.isEmpty()) {
                pools = null;
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(pools != null) {
            for (ConverterPool pool : pools) {
                pool.notifyLowMemory();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(pools != null) {
            for (ConverterPool pool : pools) {
                pool.start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(pools != null) {
            for (ConverterPool pool : pools) {
                pool.stop();
            }
        }
    }
}

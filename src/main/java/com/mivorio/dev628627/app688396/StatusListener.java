/*
 * Callback that receives a cache item's new state together with the uri it came from.
 */
package com.mivorio.dev628627.app688396;

import com.mivorio.dev628627.app688396.CacheItem.CacheItemState;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItemState status);
}

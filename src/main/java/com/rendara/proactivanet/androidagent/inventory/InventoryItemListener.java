package com.rendara.proactivanet.androidagent.inventory;

/**
 * Called from complete() once a node is finished. Callers ignore the return value.
 */
public interface InventoryItemListener {
    public boolean completed();
}

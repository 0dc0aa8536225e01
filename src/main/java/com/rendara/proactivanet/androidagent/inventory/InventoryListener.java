/*
 * Callback for when a whole inventory finishes, receiving a file as a string.
 */
package com.rendara.proactivanet.androidagent.inventory;

public interface InventoryListener {
    public void inventoryCompleted(String file);
}

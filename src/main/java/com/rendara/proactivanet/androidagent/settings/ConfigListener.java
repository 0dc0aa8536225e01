/*
 * Callbacks that Config invokes synchronously right after storing a status or inventory-date
 * change.
 */
package com.rendara.proactivanet.androidagent.settings;

public interface ConfigListener
{

	public void lastInventoryDateChanged();

	public void nextInventoryDateChanged();

	public void agentStatusChanged();

	public void agentTempStatusChanged();
}

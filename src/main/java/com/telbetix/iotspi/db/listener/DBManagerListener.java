/*
 * Callback that receives each DBManagerEvent a watcher sends out.
 */
package com.telbetix.iotspi.db.listener;

public interface DBManagerListener
{

	void DataBasedEvent(DBManagerEvent aEvent);

}

/*
 * Callback that receives each log line forwarded as plain text.
 */
package com.telbetix.iotspi.db.listener;

public interface LogReceiverInterface
{

	void logForward(String aText);

}

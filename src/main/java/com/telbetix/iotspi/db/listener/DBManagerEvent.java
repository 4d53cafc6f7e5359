/*
 * Immutable event carrying the text a DBManager listener receives.
 */
package com.telbetix.iotspi.db.listener;

public class DBManagerEvent
{

	private final String	iText;

	public DBManagerEvent(String aText)
	{
		this.iText = aText;
	}

	public String getText()
	{
		return iText;
	}

}

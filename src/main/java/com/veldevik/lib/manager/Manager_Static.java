/*
 * Shared constants: error strings returned by Connect_Server, a log flag, and the shared HTTP
 * client that is built on first use.
 */
package com.veldevik.lib.manager;

import org.apache.http.impl.client.DefaultHttpClient;

public class Manager_Static{
	public static final String	ERROR_TIMEOUT 	= "0000";
	static public DefaultHttpClient HTTP_CLIENT =null;
	
	public static final boolean	ISLOG			=false;
	
	public static final String ERROR_NETWORK	= "2457";
	public static final String ERROR_SERVER		= "5758";	
}

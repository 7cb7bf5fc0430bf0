/*
 * One deferred response, written to the exchange when sendTo is called.
 */
package im.common.rest;

import com.sun.net.httpserver.HttpExchange;

public interface RestResult
	{
	public void sendTo ( HttpExchange connection );
	}

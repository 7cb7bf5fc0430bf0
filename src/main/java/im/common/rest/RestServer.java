/*
 * Runs a JDK HttpServer on one port and routes each registered context prefix to a RestHandler.
 * The handler receives a RestConnectionReal and returns a RestResult, which is then written back
 * before the exchange is closed. The server starts in the constructor, so add and url work at
 * once, and close stops it. Testing picks a free port, or calls a handler with a fake connection
 * and no server at all.
 */
package im.common.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;
import im.common.io.Sockets;
import im.common.io.Web;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.annotation.Nullable;

public class RestServer implements AutoCloseable
	{
	public static class Testing
		{
		public static RestServer create ()
			{
			return RestServer.onPort(Sockets.freePort());
			}
		
		public static RestConnectionFake.FakeRestResult run ( String url, RestHandler handler )
			{
			RestConnectionFake connection = RestConnectionFake.create(url);
			
			return (RestConnectionFake.FakeRestResult) handler.handle(connection);
			}
		}

	public static RestServer onPort ( int port )
		{
		return new RestServer(port);
		}

	private String _host;

	private final int _port;

	private HttpServer _server;

	public RestServer ( int port )
		{
		_port = port;

		try
			{
			// The host name is resolved once here and is used only to build URLs in url().
			_host = Ensure.notNull(InetAddress.getLocalHost().getHostName());

			_server = Ensure.notNull(HttpServer.create(new InetSocketAddress(port), 0));
			_server.setExecutor(null); /* Creates a default executor */
			_server.start();
			}
		catch (IOException theError)
			{
			throw ProgramError.insteadOf(theError);
			}
		}

	public void add ( String context, final RestHandler handler )
		{
		_server.createContext(context, new HttpHandler()
			{
			@Override public void handle ( @Nullable HttpExchange exchange ) throws IOException
				{
				if (exchange == null)
					return;
				
				try
					{
					RestResult result = handler.handle(RestConnectionReal.wrapping(Ensure.notNull(exchange)));
					result.sendTo(Ensure.notNull(exchange));
					}
				finally
					{
					// These closes run even if the handler or sendTo throws, so the exchange is
					// always closed.
					exchange.getResponseBody().close();
					exchange.close();
					}
				}
			});
		}

	public void close ()
		{
		_server.stop(0);
		}

	public URL url ( String path )
		{
		return Web.makeUrl(Safe.format("http://%s%s%s", _host, _port == 80? "" : ":" + _port, path));
		}

	}

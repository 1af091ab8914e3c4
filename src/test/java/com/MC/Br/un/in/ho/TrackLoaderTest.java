/*
 * Tests TrackLoader against a local HTTP server serving stubs/, one server per test instance on a
 * free port, stopped after each test. load starts a loader whose callbacks record the result and
 * an error string made of the code and then the message. It then runs the main looper until the
 * result arrives. The cases cover a 404, a refused connection and a redirect: the first two must
 * give codes -1 and -3, and the redirect must yield the final address.
 */
package com.MC.Br.un.in.ho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackLoaderTest
{
	/**
	 * Port 0 lets the system pick a free port, read back into base.
	 */
	private final HttpServer server=serveStubs();
	private final String base="http://127.0.0.1:"+server.getAddress().getPort();
	private String error;
	private LoadResult result;

	/** Serves stubs/ on 127.0.0.1; /moved redirects to a track; anything else is 404. */
	static HttpServer serveStubs()
	{
		try
		{
			HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
			server.createContext("/",exchange->
			{
				String path=exchange.getRequestURI().getPath();
				// The request path resolves against stubs/ under the working directory.
				Path file=Paths.get("stubs"+path);
				if(path.equals("/moved"))
					exchange.getResponseHeaders().add("Location","/tracks/morning.wav");
				byte[] body=Files.isRegularFile(file)?Files.readAllBytes(file):new byte[0];
				// /moved answers 302, a non-empty file 200 and anything else 404; a length of -1
				// sends no body.
				exchange.sendResponseHeaders(path.equals("/moved")?302:body.length>0?200:404,body.length>0?body.length:-1);
				try(OutputStream out=exchange.getResponseBody())
				{
					out.write(body);
				}
			});
			server.start();
			return server;
		}
		catch(IOException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until done, as the worker threads post their results to it. */
	static void await(BooleanSupplier done)
	{
		// Fails after ten seconds; between checks it sleeps 10 ms and runs the tasks posted to the
		// main looper.
		for(long end=System.currentTimeMillis()+10000;!done.getAsBoolean();)
		{
			if(System.currentTimeMillis()>end)
				fail("timed out");
			try
			{
				Thread.sleep(10);
			}
			catch(InterruptedException e)
			{
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private void load(String uri)
	{
		new TrackLoader(uri,new TrackLoader.LoadListener()
		{
			@Override
			public void onLoadResult(LoadResult loaded)
			{
				// Results must arrive on the main thread.
				assertTrue(Looper.getMainLooper().isCurrentThread());
				result=loaded;
			}

			@Override
			public void onLoadError(String message,int code)
			{
				error=code+" "+message;
			}
		}).start();
		await(()->result!=null);
	}

	@Test
	public void errorStatusGivesMinusOneAndAFailedResult()
	{
		load(base+"/tracks/missing.wav");
		assertTrue(error,error.startsWith("-1 HTTP 404"));
		assertTrue(result.failed);
	}

	@Test
	public void refusedConnectionGivesMinusThree() throws IOException
	{
		int port;
		// The socket is closed as soon as its port is read, so nothing listens there and the
		// connection is refused.
		try(ServerSocket closed=new ServerSocket(0,1,java.net.InetAddress.getByName("127.0.0.1")))
		{
			port=closed.getLocalPort();
		}
		load("http://127.0.0.1:"+port+"/tracks/morning.wav");
		assertTrue(error,error.startsWith("-3 java.net.ConnectException"));
		assertTrue(result.failed);
	}

	@Test
	public void redirectIsFollowedToTheAddressToPlay()
	{
		load(base+"/moved");
		assertNull(error);
		// The result carries the address after the redirect, not the one requested.
		assertEquals(base+"/tracks/morning.wav",result.uri);
		assertTrue(!result.failed);
	}
}

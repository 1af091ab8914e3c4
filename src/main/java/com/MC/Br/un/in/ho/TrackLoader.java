package com.MC.Br.un.in.ho;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a track's address over HTTP on a worker thread, following redirects, and tells its listener
 * on the main thread: onLoadError(message,-1) for an error status, onLoadError(message,-3) when it
 * cannot connect or read, then onLoadResult with the address to play and whether the load failed.
 */
public class TrackLoader implements Runnable
{
	public interface LoadListener
	{
		void onLoadResult(LoadResult result);
		void onLoadError(String message,int code);
	}

	static final int ERROR_STATUS=-1;
	static final int ERROR_CONNECTION=-3;
	private static final int TIMEOUT_MILLISECS=15000;
	private static final int MAX_REDIRECTS=5;

	private final String uri;
	private final LoadListener listener;
	private final Handler mainHandler=new Handler(Looper.getMainLooper());

	public TrackLoader(String uri,LoadListener listener)
	{
		this.uri=uri;
		this.listener=listener;
	}

	public void start()
	{
		new Thread(this,"TrackLoader").start();
	}

	@Override
	public void run()
	{
		String playUri=uri;
		String message=null;
		int code=0;
		HttpURLConnection connection=null;
		try
		{
			URL url=new URL(uri);
			int status;
			// Redirects are followed here, as HttpURLConnection won't follow one between http and https.
			for(int redirects=0;;redirects++)
			{
				connection=(HttpURLConnection)url.openConnection();
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(TIMEOUT_MILLISECS);
				connection.setReadTimeout(TIMEOUT_MILLISECS);
				status=connection.getResponseCode();
				String location=connection.getHeaderField("Location");
				if(status<300 || status>=400 || location==null || redirects==MAX_REDIRECTS)
					break;
				url=new URL(url,location);
				connection.disconnect();
			}
			playUri=url.toString();
			if(status>=300)
			{
				message="HTTP "+status+" "+connection.getResponseMessage()+": "+playUri;
				code=ERROR_STATUS;
			}
			else
			{
				// Reads the first byte only: a live stream never ends.
				try(InputStream in=connection.getInputStream())
				{
					in.read();
				}
			}
		}
		catch(IOException e)
		{
			message=e.toString();
			code=ERROR_CONNECTION;
		}
		finally
		{
			if(connection!=null)
				connection.disconnect();
		}
		deliver(new LoadResult(playUri,code!=0),message,code);
	}

	private void deliver(LoadResult result,String message,int code)
	{
		mainHandler.post(()->
		{
			if(code!=0)
				listener.onLoadError(message,code);
			listener.onLoadResult(result);
		});
	}
}

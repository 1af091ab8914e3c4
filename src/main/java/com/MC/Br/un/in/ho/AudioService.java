/*
 * Plays one address at a time with MediaPlayer as a foreground service, started with an address, a
 * title and an optional playlist id. Playlists handed in through the two static hooks are kept by
 * id, and the id in a start request picks the one whose name goes in the notification. Each start
 * releases the previous player, prepares the new one asynchronously and starts it when ready. When
 * playback ends or preparing fails, the service stops itself, and onDestroy frees the player.
 */
package com.MC.Br.un.in.ho;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the track a screen loaded with MediaPlayer, in the foreground, with its title in the
 * notification. The playlist services hand it each playlist they load or expand, kept by id, so the
 * playlist a track is played from is the current one.
 */
public class AudioService extends Service
{
	static final String EXTRA_URI="com.MC.Br.un.in.ho.AudioService.extra.URI";
	static final String EXTRA_TITLE="com.MC.Br.un.in.ho.AudioService.extra.TITLE";
	static final String EXTRA_PLAYLIST_ID="com.MC.Br.un.in.ho.AudioService.extra.PLAYLIST_ID";
	private static final String CHANNEL_ID="AudioService";
	private static final int NOTIFICATION_ID=3;

	/**
	 * Static, so kept playlists outlive each service instance; a playlist kept again under the
	 * same id replaces the earlier one.
	 */
	private static final Map<String,Playlist> playlists=new ConcurrentHashMap<>();

	MediaPlayer player;

	static void onPlaylistLoaded(Playlist playlist){keep(playlist);}
	static void onPlaylistExpanded(Playlist playlist){keep(playlist);}

	private static void keep(Playlist playlist)
	{
		// A null playlist, or one without an id, is ignored, since this map cannot hold a null
		// key.
		if(playlist!=null && playlist.id!=null)
			playlists.put(playlist.id,playlist);
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		if(intent==null || intent.getStringExtra(EXTRA_URI)==null)
			return START_NOT_STICKY;
		String playlistId=intent.getStringExtra(EXTRA_PLAYLIST_ID);
		Playlist playlist=playlistId==null?null:playlists.get(playlistId);
		startForeground(NOTIFICATION_ID,buildNotification(intent.getStringExtra(EXTRA_TITLE),playlist==null?null:playlist.name));
		// Releasing first means only the newest request plays.
		releasePlayer();
		player=new MediaPlayer();
		try
		{
			player.setDataSource(intent.getStringExtra(EXTRA_URI));
			player.setOnPreparedListener(MediaPlayer::start);
			player.setOnCompletionListener(finished->stopSelf());
			player.prepareAsync();
		}
		catch(IOException|RuntimeException e)
		{
			e.printStackTrace();
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	private Notification buildNotification(String title,String playlistName)
	{
		Notification.Builder builder;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			NotificationManager manager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			// Channels are needed from Android O on; creating one that already exists keeps it, so
			// doing this on each start does no harm.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,getString(R.string.app_name),NotificationManager.IMPORTANCE_LOW));
			builder=new Notification.Builder(this,CHANNEL_ID);
		}
		else
			builder=new Notification.Builder(this);
		return builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title).setContentText(playlistName).build();
	}

	private void releasePlayer()
	{
		if(player!=null)
		{
			player.release();
			player=null;
		}
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent){return null;}
}

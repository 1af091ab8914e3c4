package com.MC.Br.un.in.ho;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the loaded tracks. (Skeleton: the player screens' work fills it in.)
 */
public class AudioService extends Service
{
	static void onPlaylistLoaded(Playlist playlist){}
	static void onPlaylistExpanded(Playlist playlist){}

	@Override
	public IBinder onBind(Intent intent){return null;}
}

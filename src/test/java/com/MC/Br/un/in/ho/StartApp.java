/*
 * Walks through the app's start under Robolectric and prints what each step shows instead of
 * asserting. It sets up the launcher, prints its rows and taps the first, then builds the activity
 * that tap asked for and runs the playlist service twice. It then describes the first track to
 * Robolectric's MediaPlayer and taps it. If a service start is recorded, it starts AudioService
 * and prints the player's state; otherwise it prints the screen's load error.
 */
package com.MC.Br.un.in.ho;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The README's start: the app under Robolectric with the stubs/ server running on localhost:8600.
 * Opens the launcher, taps the first screen, and prints what they show and what plays.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	private final Application app=RuntimeEnvironment.getApplication();

	@Test
	public void start() throws Exception
	{
		LauncherActivity launcher=Robolectric.setupActivity(LauncherActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		// The launcher's content view holds the RecyclerView as its first child, and each row is a
		// TextView.
		RecyclerView screens=(RecyclerView)((ViewGroup)launcher.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Launcher lists:");
		for(int i=0;i<screens.getChildCount();i++)
			System.out.println("  "+((TextView)screens.getChildAt(i)).getText());
		screens.getChildAt(0).performClick();

		Intent open=shadowOf(launcher).getNextStartedActivity();
		// The class comes from the tap's intent and must be an AudioplayerActivity subclass; the
		// same intent starts it.
		AudioplayerActivity screen=(AudioplayerActivity)Robolectric.buildActivity(
			Class.forName(open.getComponent().getClassName()).asSubclass(AudioplayerActivity.class),open).setup().get();
		PlayerScreenTest.runPlaylistService();
		PlayerScreenTest.runPlaylistService();
		System.out.println(screen.getTitle()+" shows:");
		// The track list is the second child of the content view's first child.
		ListView list=(ListView)((ViewGroup)((ViewGroup)screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		for(int i=0;i<list.getAdapter().getCount();i++)
			System.out.println("  "+list.getAdapter().getItem(i));

		AudioItem first=screen.getCurrentPlaylist().tracks.get(0);
		// The device's decoder: Robolectric's MediaPlayer plays a source once it is described.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.uri),new ShadowMediaPlayer.MediaInfo(1000,0));
		list.performItemClick(null,0,0);
		// Waits up to ten seconds for the tap to start a service, idling the main looper every 20
		// ms so work posted to it runs.
		long end=System.currentTimeMillis()+10000;
		while(shadowOf(app).peekNextStartedService()==null && System.currentTimeMillis()<end)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// peek leaves the recorded service intent in place; getNextStartedService then takes it to
		// build AudioService.
		if(shadowOf(app).peekNextStartedService()==null)
			System.out.println("Not played: "+screen.getLoadError());
		else
		{
			AudioService player=Robolectric.buildService(AudioService.class,shadowOf(app).getNextStartedService())
				.create().startCommand(0,1).get();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Playing "+first.uri+": "+shadowOf(player.player).getState());
		}
	}
}

/*
 * Runs the same tests on each player screen class listed in screens(). Every test opens the
 * screen, lets its playlist service run twice so the playlist is built and saved, and finds the
 * screen's ListView. A test that points a track at a path starts the stub HTTP server from
 * TrackLoaderTest, which closeScreen stops. Tapping a track is expected to start AudioService,
 * which the test builds by hand and checks through ShadowMediaPlayer. Long-pressing shows dialog 3
 * while the tags are read, then info dialog 2, or a toast when the read fails.
 */
package com.MC.Br.un.in.ho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each player screen's jobs, through its hooks, with its real playlist service.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest
{
	/**
	 * name="{0}" labels each run with its screen class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name="{0}")
	public static Collection<Object[]> screens()
	{
		// Nine screens; each is expected to build a three-track playlist, as
		// playlistShowsTheScreensTracks checks.
		return Arrays.asList(new Object[][]{{AudioplayerActivity.class},{Audioplayer_1586366600_900169dc7d.class},
			{Audioplayer_1586361412_0b86f290a0.class},{Audioplayer_1586361536_9db9d7cedc.class},{Audioplayer_1586361805_82752f937b.class},
			{Audioplayer_1586362213_38bb3aba67.class},{Audioplayer_1586362587_d79a6624be.class},{Audioplayer_1586363078_ea8692867c.class},
			{Audioplayer_1586366019_c275f03249.class}});
	}

	private final Class<? extends AudioplayerActivity> screenClass;
	private final Application app=RuntimeEnvironment.getApplication();
	private HttpServer server;
	private ActivityController<? extends AudioplayerActivity> controller;
	private AudioplayerActivity screen;
	private ListView list;

	public PlayerScreenTest(Class<? extends AudioplayerActivity> screenClass)
	{
		this.screenClass=screenClass;
	}

	/** The screen as a user opens it: LOAD finds no file, so EXPAND builds and saves the playlist. */
	@Before
	public void openScreen() throws Exception
	{
		// setup takes the activity through create, start and resume, by which time a playlist
		// service request must be queued for runPlaylistService.
		controller=Robolectric.buildActivity(screenClass).setup();
		screen=controller.get();
		runPlaylistService();
		runPlaylistService();
		// The first ListView found depth-first under the decor view.
		list=findList(screen.getWindow().getDecorView());
	}

	/** Destroyed, the screen leaves LocalBroadcastManager (a static instance) to the next test. */
	@After
	public void closeScreen()
	{
		controller.destroy();
		if(server!=null)
			server.stop(0);
	}

	/**
	 * Runs the next started intent through its service as Android would: onStartCommand queues it on
	 * the service's own thread, which quitSafely lets finish it.
	 */
	static void runPlaylistService() throws Exception
	{
		// The oldest start request; the service class to build comes from its component name.
		Intent intent=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ServiceController<? extends Service> service=Robolectric.buildService(
			Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class),intent).create().startCommand(0,1);
		// Reads IntentService's private looper field, so this works only for services that extend
		// IntentService.
		Field looper=IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		Looper serviceLooper=(Looper)looper.get(service.get());
		serviceLooper.quitSafely();
		// Waits up to ten seconds for the service thread to end before destroying the service.
		serviceLooper.getThread().join(10000);
		service.destroy();
		// Idles the main looper so anything the service posted there reaches the screen before the
		// next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView findList(View view)
	{
		if(view instanceof ListView)
			return (ListView)view;
		// A view that is not a ViewGroup ends the loop at once, so a leaf yields null unless it is
		// the ListView itself.
		for(int i=0;view instanceof ViewGroup && i<((ViewGroup)view).getChildCount();i++)
		{
			ListView found=findList(((ViewGroup)view).getChildAt(i));
			if(found!=null)
				return found;
		}
		return null;
	}

	/**
	 * With a path, starts the stub server and points the track's uri at it; with null the track
	 * keeps its own uri.
	 */
	private AudioItem track(int position,String path)
	{
		AudioItem item=screen.getCurrentPlaylist().tracks.get(position);
		if(path!=null)
		{
			server=TrackLoaderTest.serveStubs();
			item.uri="http://127.0.0.1:"+server.getAddress().getPort()+path;
		}
		return item;
	}

	@Test
	public void playlistShowsTheScreensTracks()
	{
		Playlist playlist=screen.getCurrentPlaylist();
		// The playlist id is the screen's simple class name, and the file below is saved under
		// that name plus ".playlist".
		assertEquals(screenClass.getSimpleName(),playlist.id);
		assertEquals(3,list.getAdapter().getCount());
		for(int i=0;i<3;i++)
			assertEquals(playlist.tracks.get(i).title,list.getAdapter().getItem(i));
		assertTrue(new File(app.getFilesDir(),screenClass.getSimpleName()+".playlist").exists());
	}

	@Test
	public void tappedTrackPlays()
	{
		AudioItem item=track(0,"/tracks/morning.wav");
		// Registers the stub address with ShadowMediaPlayer as 1000 ms of media with no
		// preparation delay, so preparing it succeeds at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri),new ShadowMediaPlayer.MediaInfo(1000,0));
		list.performItemClick(null,0,0);
		Intent[] play=new Intent[1];
		// A one-slot array lets the lambda keep the intent it polled for.
		TrackLoaderTest.await(()->(play[0]=shadowOf(app).getNextStartedService())!=null);
		// Built by hand from the captured intent; idling the main looper lets playback start.
		AudioService service=Robolectric.buildService(AudioService.class,play[0]).create().startCommand(0,1).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.STARTED,shadowOf(service.player).getState());
		assertEquals(item.title,shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
	}

	@Test
	public void failedLoadShowsTheError()
	{
		// The stub server is expected to fail this path with a 404.
		track(0,"/tracks/missing.wav");
		list.performItemClick(null,0,0);
		TrackLoaderTest.await(()->ShadowToast.getTextOfLatestToast()!=null);
		assertTrue(screen.getLoadError(),screen.getLoadError().contains("404"));
		assertEquals(screen.getLoadError(),ShadowToast.getTextOfLatestToast());
		// A failed load starts no playback service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Long-presses a track: dialog 3 until dialog 2 shows the info fields, whose text it returns. */
	private String askInfo(int position)
	{
		// Calls the listener directly, with the position also passed as the row id.
		list.getOnItemLongClickListener().onItemLongClick(list,null,position,position);
		assertTrue(shadowOf(screen).getDialogById(3).isShowing());
		TrackLoaderTest.await(()->screen.isInfoShown());
		assertNull(shadowOf(screen).getDialogById(3));
		AlertDialog info=(AlertDialog)shadowOf(screen).getDialogById(2);
		assertTrue(info.isShowing());
		String text=shadowOf(info).getMessage().toString();
		// The expected text: six info fields, nulls as empty strings, one per line.
		List<String> fields=Arrays.stream(screen.infoFields()).map(field->field==null?"":field).collect(Collectors.toList());
		assertEquals(6,fields.size());
		// Limit -1 keeps trailing empty strings, so empty last fields still count toward the six.
		assertEquals(fields,Arrays.asList(text.split("\n",-1)));
		return text;
	}

	private static DataSource source(AudioItem item)
	{
		return DataSource.toDataSource(item.uri,new HashMap<String,String>());
	}

	@Test
	public void infoDialogShowsTheReadTags()
	{
		AudioItem item=track(0,null);
		ShadowMediaMetadataRetriever.addMetadata(source(item),MediaMetadataRetriever.METADATA_KEY_ARTIST,"Some Artist");
		ShadowMediaMetadataRetriever.addMetadata(source(item),MediaMetadataRetriever.METADATA_KEY_ALBUM,"Some Album");
		// The duration is expected to be copied onto the item as the string "1234".
		ShadowMediaMetadataRetriever.addMetadata(source(item),MediaMetadataRetriever.METADATA_KEY_DURATION,"1234");
		String text=askInfo(0);
		assertTrue(text,text.contains("Some Artist") && text.contains("Some Album"));
		assertEquals("1234",item.duration);
	}

	@Test
	public void infoDialogShowsATrackWithNoTags()
	{
		// The second track has no metadata registered; the dialog must still show all six lines.
		askInfo(1);
	}

	@Test
	public void infoDialogShowsAStream()
	{
		AudioItem item=track(2,null);
		assertEquals("stream",item.trackType);
		// A live stream has nothing to read: reading it would end in the failed-read toast.
		ShadowMediaMetadataRetriever.addException(source(item),new IllegalArgumentException("live"));
		askInfo(2);
	}

	@Test
	public void failedInfoReadToasts()
	{
		AudioItem item=track(0,null);
		ShadowMediaMetadataRetriever.addException(source(item),new IllegalArgumentException("unreadable"));
		// Long-pressed directly rather than through askInfo, which would wait for the info dialog.
		list.getOnItemLongClickListener().onItemLongClick(list,null,0,0);
		TrackLoaderTest.await(()->ShadowToast.getTextOfLatestToast()!=null);
		assertEquals(app.getString(R.string.unable_to_get_track_info),ShadowToast.getTextOfLatestToast());
		// The reading dialog is gone and the info dialog never showed.
		assertNull(shadowOf(screen).getDialogById(3));
		assertFalse(screen.isInfoShown());
	}
}

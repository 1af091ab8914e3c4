/*
 * Holds a playlist in memory and moves it between two other forms. PlaylistLoader writes it to, or
 * reads it from, a JSON file among the app's private files, and PlaylistExpander builds one from
 * parallel string arrays. A loader reads with load and then turns the parsed JSON into a new
 * Playlist with getPlaylist. Both helpers keep volatile flags so that another thread can watch
 * them or cancel them, and they check for a cancel only between chunks or tracks.
 */
package com.MC.Br.un.in.ho;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist
{
	public String id;
	public String name;
	public String description;
	public String author;
	public String version;
	public long creationTime;
	public final List<AudioItem> tracks=new ArrayList<>();

	public Playlist(String id,String name)
	{
		this.id=id;
		this.name=name;
	}

	/**
	 * Reads or writes one playlist file in the app's files, as JSON with the time it was saved.
	 * Setting state to CANCELLED from another thread stops a load.
	 */
	public static class PlaylistLoader
	{
		public enum FileState{IDLE,LOADING,LOADED,SAVING,SAVED,CANCELLED,FAILED}

		public volatile FileState state=FileState.IDLE;
		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;
		/**
		 * Only the one-argument constructor sets this, and save needs it.
		 */
		private Playlist playlist;
		/**
		 * The object load last parsed, which getPlaylist builds from. A cancelled or failed load
		 * leaves it as it was.
		 */
		private JSONObject json;

		public PlaylistLoader(){}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist=playlist;
		}

		public boolean isLoading(){return state==FileState.LOADING;}
		public boolean isSaving(){return state==FileState.SAVING;}
		public boolean isFailed(){return state==FileState.FAILED;}
		public boolean isCancelled(){return state==FileState.CANCELLED;}

		public void load(Context context,String filename) throws FileNotFoundException,IOException
		{
			state=FileState.LOADING;
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			try(InputStream in=context.openFileInput(filename))
			{
				byte[] buffer=new byte[8192];
				int count;
				while((count=in.read(buffer))>=0)
				{
					// Checked once per chunk. Returning here leaves state CANCELLED and json
					// untouched, and try-with-resources still closes the stream.
					if(state==FileState.CANCELLED)
						return;
					bytes.write(buffer,0,count);
				}
				JSONObject read=new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
				// getLong throws JSONException when the timestamp key is missing, so such a file
				// fails as a whole before json is set.
				timestamp=read.getLong("timestamp");
				json=read;
			}
			catch(IOException|JSONException e)
			{
				state=FileState.FAILED;
				// FileNotFoundException, thrown for a missing file, is an IOException, so it
				// passes through unwrapped; JSON errors come out wrapped.
				if(e instanceof IOException)
					throw (IOException)e;
				throw new IOException(e);
			}
			// A cancel that arrives after the last chunk leaves state CANCELLED, even though json
			// and timestamp were set.
			if(state==FileState.LOADING)
				state=FileState.LOADED;
		}

		/**
		 * The playlist that load read, or null when nothing was read.
		 */
		public Playlist getPlaylist(Context context)
		{
			if(json==null)
				return null;
			// optString with a null fallback returns null for a missing key. That is how save's
			// null fields come back as null, since org.json's put with a null value removes the
			// key.
			Playlist read=new Playlist(json.optString("id",null),json.optString("name",null));
			read.description=json.optString("description",null);
			read.author=json.optString("author",null);
			read.version=json.optString("version",null);
			read.creationTime=json.optLong("creationTime");
			JSONArray tracks=json.optJSONArray("tracks");
			for(int i=0;tracks!=null && i<tracks.length();i++)
			{
				JSONObject track=tracks.optJSONObject(i);
				AudioItem item=new AudioItem();
				item.title=track.optString("title",null);
				item.description=track.optString("description",null);
				item.fileName=track.optString("fileName",null);
				item.uri=track.optString("uri",null);
				item.trackType=track.optString("trackType",null);
				item.duration=track.optString("duration",null);
				read.tracks.add(item);
			}
			return read;
		}

		public void save(Context context,String filename) throws IOException
		{
			state=FileState.SAVING;
			// MODE_PRIVATE replaces any existing file with that name.
			try(OutputStream out=context.openFileOutput(filename,Context.MODE_PRIVATE))
			{
				JSONObject write=new JSONObject();
				// The time is taken before the write, so it marks when this save started.
				timestamp=System.currentTimeMillis();
				write.put("timestamp",timestamp);
				write.put("id",playlist.id);
				write.put("name",playlist.name);
				write.put("description",playlist.description);
				write.put("author",playlist.author);
				write.put("version",playlist.version);
				write.put("creationTime",playlist.creationTime);
				JSONArray tracks=new JSONArray();
				for(AudioItem item:playlist.tracks)
				{
					JSONObject track=new JSONObject();
					track.put("title",item.title);
					track.put("description",item.description);
					track.put("fileName",item.fileName);
					track.put("uri",item.uri);
					track.put("trackType",item.trackType);
					track.put("duration",item.duration);
					tracks.put(track);
				}
				write.put("tracks",tracks);
				out.write(write.toString().getBytes(StandardCharsets.UTF_8));
				// SAVED is set before the stream closes. A failure in close still turns the state
				// to FAILED and throws.
				state=FileState.SAVED;
			}
			catch(IOException|JSONException e)
			{
				state=FileState.FAILED;
				if(e instanceof IOException)
					throw (IOException)e;
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist with the given metadata from four string arrays, one track an entry.
	 */
	public static class PlaylistExpander
	{
		public String id;
		public String name;
		public String description;
		public String author;
		public String version;
		public long creationTime;
		private String[] files,titles,descriptions,trackTypes;
		private volatile boolean pending,running,cancelled;

		public PlaylistExpander(String id,String name)
		{
			this.id=id;
			this.name=name;
		}

		public PlaylistExpander addTracks(String[] files,String[] titles,String[] descriptions,String[] trackTypes)
		{
			this.files=files;
			this.titles=titles;
			this.descriptions=descriptions;
			this.trackTypes=trackTypes;
			pending=true;
			return this;
		}

		/**
		 * Returns null when cancelled.
		 */
		public Playlist build()
		{
			running=true;
			pending=false;
			try
			{
				Playlist built=new Playlist(id,name);
				built.description=description;
				built.author=author;
				built.version=version;
				built.creationTime=creationTime;
				// files sets the track count. titles, descriptions and trackTypes must each have
				// at least as many entries, matched by index.
				for(int i=0;files!=null && i<files.length;i++)
				{
					if(cancelled)
						return null;
					AudioItem item=new AudioItem();
					item.uri=files[i];
					// Keeps what follows the last slash, so music/a.mp3 gives a.mp3. With no
					// slash, lastIndexOf gives -1 and the whole string is kept.
					item.fileName=files[i].substring(files[i].lastIndexOf('/')+1);
					item.title=titles[i];
					item.description=descriptions[i];
					item.trackType=trackTypes[i];
					built.tracks.add(item);
				}
				// Checked again so that a cancel during the last track also yields null. cancelled
				// is never cleared, so every later build returns null as well.
				return cancelled?null:built;
			}
			finally
			{
				running=false;
			}
		}

		public void cancel(){cancelled=true;}
		public boolean isCancelled(){return cancelled;}
		public boolean isRunning(){return running;}
		public boolean isPending(){return pending;}
	}
}

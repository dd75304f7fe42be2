package com.mivorio.dev914781.app1048481;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

///////////////////////////////////////////////////////////////////////////////
//
//  manages playlists in separate thread
//
///////////////////////////////////////////////////////////////////////////////
public class Audio609158_PlaylistManager extends IntentService
{
    // intent actions
    private static final String ACTION_LOAD = "com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.action.SAVE";
    /**
     * CANCEL is handled in onStartCommand on the main thread, so it takes effect while the worker
     * is still busy with an earlier intent; onHandleIntent does nothing with it.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.action.CANCEL";

    // extras (input)
    private static final String EXTRA_FILENAME = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME";
    /**
     * Resource-id extras name string-array resources. A missing extra reads as 0, which names no
     * resource.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns off the staleness check. When the extra is absent, the load uses
     * 24 hours (86400000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // additional extras (output)
     private static final String EXTRA_STATUS = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS";
     /**
      * These are set only when known, so receivers must allow for them being absent.
      */
     private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.PLAYLIST_ID";

    // broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.broadcast.ERROR";

    /**
     * Status is stored here under PREFS_STATUS as the enum constant name, so other components can
     * query it through readStatus without reaching the service.
     */
    private static final String PREFS_NAME = "com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent runs on the worker thread while onStartCommand and onDestroy
     * use these fields on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the loaded playlist outlives this service, which stops itself once its queue is
     * empty; other components read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;



    ///////////////////////////////////////////////////////////////////////////
    //
    //  constructor
    //
    ///////////////////////////////////////////////////////////////////////////
    public Audio609158_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio609158_PlaylistManager");
    }



    //-------------------------------
    //  intent methods
    //-------------------------------

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio609158_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 disables the staleness check, so a load started through this helper never
        // reports STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }


    //-------------------------------
    //
    //  getters
    //
    //-------------------------------
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }


    public static String getActionPrefix()
    {
        // Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which
        // lack the Audio609158 segment.
        return "com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.";
    }


    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    //  loads playlist
    //
    ///////////////////////////////////////////////////////////////////////////
    //
    //  1) loads playlist file
    //  2) sets status
    //
    ///////////////////////////////////////////////////////////////////////////
    private Playlist loadPlaylist(String name, long maxAge)
    {
        Playlist playlist = null;

        //  create loader
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            PlaylistStatus statusCode = PlaylistStatus.UNKNOWN;
            try
            {
                //  get system time
                long now = System.currentTimeMillis();

                //  attempt to load playlist
                loader.read(this, name);

                //  build complete playlist if load successful
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    //  determine whether the playlist file is too old
                    long age = now - loader.timestamp;
                    // A negative age, meaning a modification time in the future, also counts as
                    // stale. Example: with maxAge 86400000, a file written 25 hours ago gives age
                    // 90000000, so STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        //  if so, return stale status code
                        statusCode = PlaylistStatus.STALE;

                        //  inform caller of stale status
                        setStatus(statusCode);

                        // Returns null with status STALE. The caller then broadcasts
                        // PLAYLIST_NOT_LOADED carrying that status.
                        return playlist;
                    }
                    
                    //  create completed Playlist object from loaded data
                    playlist = loader.createPlaylist(this);

                    //  set currently loaded status
                    statusCode = PlaylistStatus.FRESH;

                    //  inform caller of current loaded status
                    setStatus(statusCode);

                    //  hand the loaded playlist to the AudioService
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // When the loader reports cancelled or failed, nothing is built and null is
                // returned; a failed load has set ERROR_LOADING.
                return playlist;
            }
            catch (FileNotFoundException loadError)
            {
                // A missing file is an expected outcome and is not printed. Any other IOException
                // becomes ERROR_LOADING.
                statusCode = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException loadError)
            {
                loadError.printStackTrace();
                statusCode = PlaylistStatus.ERROR_LOADING;
            }

            //  inform caller of error status
            setStatus(statusCode);
        }

        return playlist;
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    //  sets playlist status in shared prefs
    //
    ///////////////////////////////////////////////////////////////////////////
    private void setStatus(PlaylistStatus status)
    {
        //  store status
        this.status = status;

        //  set status in shared prefs
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast sent afterwards, and readStatus from a receiver sees it.
                editor.commit();
            }
        }
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    //  save playlist
    //
    ///////////////////////////////////////////////////////////////////////////
    private void savePlaylist(Playlist currentPlaylist, String name)
    {
        //  playlist and file name must be non-null, file name non-empty
        if (currentPlaylist != null && name != null && !"".equals(name))
        {
            //  set status to 'saving'
            setStatus(PlaylistStatus.SAVING);

            //  create saver
            loader = new Playlist.PlaylistLoader(currentPlaylist);

            //  exit if loader null
            if (loader == null)
                return;

            // The error path below is reached on a null playlist, a null or empty name, or a
            // failed save. All three report ERROR_SAVING with the name.
            try
            {
                //  attempt to save
                loader.save(this, name);

                //  notify caller that the playlist was saved
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The saved broadcast carries only the filename, not a playlist id.
                savedIntent.putExtra(EXTRA_FILENAME, name);

                broadcastManager.sendBroadcast(savedIntent);

                //  return if it worked
                return;
            }
            catch (IOException saveError)
            {
                //  and fall through to the error handling
                saveError.printStackTrace();
            }
        }

        //  if we got here, then things didn't work, so set error code
        setStatus(PlaylistStatus.ERROR_SAVING);

        //  and broadcast the error
        broadcastError(name, null);
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    //  broadcasts error message to listening activities (if any)
    //
    ///////////////////////////////////////////////////////////////////////////
    private void broadcastError(String filename, String playlistId)
    {
        Intent msgIntent = new Intent();

        msgIntent.setAction(BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status extra is read from the field, so callers must call setStatus before
        // broadcasting.
        msgIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            msgIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(msgIntent);
    }



    //-------------------------------
    //
    //  getters
    //
    //-------------------------------

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper context)
    {
        // These helpers read the stored value, not a live service, so they give the last status
        // written. That status can be left over from a process that ended mid-operation.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    //  created before service used for the first time
    //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created here rather than in the constructor because the service's Context is not usable
        // before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    //  service destroyed
    //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onDestroy()
    {
        // A running save is left alone so teardown cannot interrupt a file being written; loads
        // are cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    //  main service worker method
    //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The intent can be null when the system restarts the service.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                //  initialize status to 'loading'
                setStatus(PlaylistStatus.LOADING);

                //  get filename
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                //  get max age
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L /* 24 hours */);

                // 'null' or empty filename indicates fatal error
                if (filename == null || "".equals(filename))
                {
                    // A null or empty filename fails before any loader is created. It is reported
                    // as an error broadcast, not as PLAYLIST_NOT_LOADED.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                //  load the filename passed in
                Playlist playlist = loadPlaylist(filename, maxAge);

                // exit if playlist load was cancelled
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    // Checked before the null test so a cancelled load reports CANCELLED_LOADING
                    // instead of PLAYLIST_NOT_LOADED. A cancelled expander also counts.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                //  playlist null indicates that it was not loaded
                if (playlist == null)
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                    // if the loader stopped without building.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                // exit if playlist null
                if (playlist == null)
                    return;

                //  create intent to notify caller that playlist is loaded
                Intent loadedIntent = new Intent();

                //  set action, category
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                // The static playlist is replaced before the broadcast goes out, so receivers
                // calling getCurrentPlaylist see the new one.
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                //  keep a static copy of the newly loaded playlist around
                currentPlaylist = playlist;

                //  add filename extra
                loadedIntent.putExtra(EXTRA_FILENAME, filename);

                //  add 'playlist loaded' extra
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                //  have local broadcast manager process broadcast
                broadcastManager.sendBroadcast(loadedIntent);

                // finish
                return;
            }
            else if (ACTION_EXPAND.equals(action))
            {
                //  initialize status to 'expanding'
                setStatus(PlaylistStatus.EXPANDING);

                //  get currently loaded playlist
                Playlist currentPlaylist = Audio609158_PlaylistManager.currentPlaylist;

                //  exit with error if no playlist is loaded
                if (currentPlaylist == null)
                {
                    // Expansion works on the loaded playlist, so a load must have completed first.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                //  save playlist id
                String currentPlaylistId = currentPlaylist.id;

                //  extract static filenames
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                //  extract titles
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                //  extract descriptions
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                //  extract track types
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                //  extract filename for saving
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                //  determine whether file should be saved after expansion
                final boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                //  declare expanded playlist
                Playlist expandedPlaylist = null;

                //  report if expansion was cancelled
                if (cancelled)
                {
                    // The cancelled flag is tested only here, before resources are read. A cancel
                    // arriving during the build is seen through expander.isCancelled below.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }

                else if (currentPlaylist != null)
                {
                    //  expansion needs resources
                    Resources res = getResources();
                    if (res != null)
                    {
                        //  create expander
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                        if (expander != null)
                        {
                            //  get filenames, titles, types and descriptions data from resources
                            String[] filenamesArray = res.getStringArray(filesId);
                            // Each id must name a string-array resource. getStringArray throws
                            // Resources.NotFoundException for one that does not, and it is not
                            // caught here.
                            String[] titlesArray = res.getStringArray(titlesId);
                            String[] descriptionsArray = res.getStringArray(descriptionsId);
                            String[] typesArray = res.getStringArray(trackTypesId);

                            //  init expander
                            Playlist.PlaylistExpander currentExpander = expander;
                            // Settings are copied from the loaded playlist so the expanded one
                            // keeps them.
                            currentExpander.folder = currentPlaylist.folder;
                            currentExpander.album = currentPlaylist.album;
                            currentExpander.artist = currentPlaylist.artist;
                            currentExpander.artwork = currentPlaylist.artwork;

                            //  add entries to expander and expand playlist
                            expandedPlaylist = currentExpander.expand(filenamesArray, titlesArray, descriptionsArray, typesArray).build();
                        }
                    }
                }

                // exit if playlist build cancelled
                if (expander != null && expander.isCancelled())
                {
                    // Checked after the build so a cancel during expansion wins over any result
                    // built.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                // playlist null indicates error
                if (expandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                //  set status to 'expanded'
                setStatus(PlaylistStatus.EXPANDED);

                //  inform the AudioService about the expanded playlist
                AudioService.onPlaylistExpanded(currentPlaylist);

                // finish processing if playlist null
                if (expandedPlaylist == null)
                    return;

                //  create intent to notify caller that playlist is expanded
                Intent expandedIntent = new Intent();

                //  set action, category
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                // The static playlist is swapped before the broadcast so receivers see the
                // expanded one. A save, if asked for, follows the broadcast.
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                //  replace static copy of currently loaded playlist with expanded one
                Audio609158_PlaylistManager.currentPlaylist = expandedPlaylist;

                //  add 'playlist expanded' extra
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                //  have local broadcast manager process broadcast
                broadcastManager.sendBroadcast(expandedIntent);

                //  save playlist, if indicated
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, saveFilename);
            }
            else if (ACTION_SAVE.equals(action))
            {
                //  set status to 'saving'
                setStatus(PlaylistStatus.SAVING);

                //  get currently loaded playlist
                Playlist currentPlaylist = Audio609158_PlaylistManager.currentPlaylist;

                //  and filename
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                //  save, and report status back to caller
                savePlaylist(currentPlaylist, saveFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // nothing to do in 'onHandleIntent()' - cancelling is handled in 'onStartCommand()'
            }
        }
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    //  service might be canceled
    //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The flag is never cleared, so it holds for the rest of this service instance.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // stopSelf leads to onDestroy, which cancels the expander and any loader that is
                // not saving.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

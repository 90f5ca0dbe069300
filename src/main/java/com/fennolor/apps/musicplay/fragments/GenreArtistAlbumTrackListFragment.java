/*
 * Shows the songs for one album, artist and genre combination as a vertical list with dividers. It
 * also passes each loaded list to the play queue as its album songs. Setup follows the same order
 * as the other list fragments: the view is built in onCreateView, the adapter in
 * onActivityCreated, and loader -1 is started there. refreshList, startNowPlayingAnimation and
 * clearNowPlaying let outside code update the adapter's now-playing display. Each of them does
 * nothing before the adapter exists.
 */
package com.fennolor.apps.musicplay.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.apps.musicplay.adapters.TrackAdapter;
import com.fennolor.apps.musicplay.loaders.SongListLoader;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData.Song;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.musicplay.widgets.DividerItemDecoration;
import com.fennolor.apps.xfiplayer.R;

import java.util.List;

public class GenreArtistAlbumTrackListFragment extends Fragment implements
        LoaderCallbacks<List<Song>>
{
    private static final String TAG = GenreArtistAlbumTrackListFragment.class.getSimpleName();

    public static final String FRAGMENT_TAG = TAG;

    final String loaderName = "GenreArtistAlbumTrackListFragment";

    private Common common;
    private AudioPlaybackService playbackService;
    private PlayQueue playQueue;

    private TrackAdapter adapter;

    private View spinnerView;
    private View emptyView;

    private RecyclerView recyclerView;

    /**
     * The order of the arguments here (album, artist, genre) is the order SongListLoader receives
     * them in onCreateLoader.
     */
    public static GenreArtistAlbumTrackListFragment newInstance( long albumId, long artistId, long genreId )
    {
        Logger.log( TAG, "newInstance" );

        GenreArtistAlbumTrackListFragment fragment = new GenreArtistAlbumTrackListFragment();

        Bundle arg = new Bundle();
        arg.putLong( "ALBUM_ID", albumId );
        arg.putLong( "ARTIST_ID", artistId );
        arg.putLong( "GENRE_ID", genreId );
        fragment.setArguments( arg );

        return fragment;
    }

    @Override
    public Loader<List<Song>> onCreateLoader( int id, Bundle args )
    {
        Logger.log( TAG, "onCreateLoader" );

        return new SongListLoader( getActivity(), null, getArguments().getLong( "ALBUM_ID" ), getArguments().getLong( "ARTIST_ID" ), getArguments().getLong( "GENRE_ID" ) );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View rootView = inflater.inflate( R.layout.fragment_genre_artist_album_track_list, container, false );

        recyclerView = (RecyclerView) rootView.findViewById( R.id.genretab_tracks_list );
        recyclerView.setLayoutManager( new LinearLayoutManager( getActivity() ) );
        recyclerView.addItemDecoration( new DividerItemDecoration( getActivity(), R.drawable.tabalbumtracks_listview_divider ) );
        emptyView = rootView.findViewById( R.id.music_list_empty_view );
        spinnerView = rootView.findViewById( R.id.music_list_tab_spinner );
        // Shows the spinner until the first result reaches onLoadFinished.
        MiscUtils.crossFade( false, recyclerView, spinnerView );

        return rootView;
    }

    /**
     * Does nothing until onActivityCreated() has created the adapter.
     */
    public void refreshList()
    {
        if ( adapter != null  )
            adapter.refreshPlayingState();
    }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onLoaderReset( Loader<List<Song>> loader )
  {
      Logger.log( TAG, "onLoaderReset" );

      // Clears the rows but leaves the play queue's album songs as last set.
      adapter.setTracks( null );
      MiscUtils.crossFade( false, recyclerView, spinnerView );
      emptyView.setVisibility( View.INVISIBLE );
  }

  @Override
  public void onLoadFinished( Loader<List<Song>> loader, List<Song> data )
  {
      Logger.log( TAG, "onLoadFinished - data size: " + data.size() );
      // The queue gets the loaded list before the adapter does. When no play queue was found, only
      // the screen is updated.
      if ( playQueue != null )
          playQueue.setAlbumSongs( data );

      adapter.setTracks( data );
      // The list is faded in even for an empty result; the empty view below is then made visible
      // over it.
      MiscUtils.crossFade( true, recyclerView, spinnerView );
      if ( data.size() == 0 )
          emptyView.setVisibility( View.VISIBLE );
      else
          emptyView.setVisibility( View.INVISIBLE );
  }

  /**
   * Starts the adapter's now-playing animation. It does nothing until
   * the adapter exists.
   */
  public void startNowPlayingAnimation()
  {
      if ( adapter != null )
          adapter.startNowPlayingAnimation();
  }

  /**
   * Same guard as the other adapter forwards: a call before onActivityCreated has no effect.
   */
  public void clearNowPlaying()
  {
      if ( adapter != null )
          adapter.clearNowPlaying();
  }

  @Override
  public void onActivityCreated( Bundle savedInstanceState )
  {
      super.onActivityCreated( savedInstanceState );
      setHasOptionsMenu( true );
      
      common = (Common) Common.getAppContext();
      playbackService = common.getPlaybackService();
      playQueue = common.getPlayQueue();

      // Unlike the album and artist lists, this adapter gets no image worker, so track rows load
      // no artwork here.
      adapter = new TrackAdapter( getActivity() );
      recyclerView.setAdapter( adapter );

      // Loader id -1 is fixed; a loader already registered under it is reused rather than
      // recreated.
      getLoaderManager().initLoader( -1, null, this );
  }
}

/*
 * Shows the albums for one genre and artist pair in a grid and fills it from a background loader.
 * newInstance stores both ids in the argument bundle, and both the loader and the adapter read
 * them from there. onCreateView builds the grid and shows the spinner. onActivityCreated then
 * creates an album-art loader with a thumbnail cache, builds the adapter and starts loader id -1.
 * onLoadFinished gives the albums to the adapter, fades in the list and shows the empty view when
 * there are none. onLoaderReset clears the adapter and goes back to the spinner.
 */
package com.fennolor.apps.musicplay.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.apps.musicplay.adapters.GenreArtistAlbumAdapter;
import com.fennolor.apps.musicplay.imageloader.AlbumArtLoader;
import com.fennolor.apps.musicplay.imageloader.ImageWorker;
import com.fennolor.apps.musicplay.loaders.AlbumLoader;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData.Album;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.xfiplayer.R;

import java.util.List;

public class GenreArtistAlbumListFragment extends Fragment implements
        LoaderCallbacks<List<Album>>
{
    private static final String TAG = GenreArtistAlbumListFragment.class.getSimpleName();

    public static final String FRAGMENT_TAG = TAG;

    final String loaderName = "GenreArtistAlbumListFragment";

    private Common common;
    private AudioPlaybackService playbackService;
    private PlayQueue playQueue;

    private GenreArtistAlbumAdapter adapter;

    private View spinnerView;
    private View emptyView;

    private RecyclerView recyclerView;
    private int spanCount;

    /**
     * The ids go into the argument bundle, which the framework restores when it recreates the
     * fragment; plain fields would be lost then.
     */
    public static GenreArtistAlbumListFragment newInstance( long genreId, long artistId )
    {
        Logger.log( TAG, "newInstance" );

        GenreArtistAlbumListFragment fragment = new GenreArtistAlbumListFragment();

        Bundle arg = new Bundle();
        arg.putLong( "GENRE_ID", genreId );
        arg.putLong( "ARTIST_ID", artistId );
        
        fragment.setArguments( arg );

        return fragment;
    }

    @Override
    public Loader<List<Album>> onCreateLoader( int id, Bundle args )
    {
        Logger.log( TAG, "onCreateLoader" );

        // The id and args parameters are ignored; both ids come from the arguments set by
        // newInstance.
        return new AlbumLoader( getActivity(), null, getArguments().getLong( "GENRE_ID" ), getArguments().getLong( "ARTIST_ID" ));
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View rootView = inflater.inflate( R.layout.fragment_genre_artist_album_list, container, false );

        // spanCount and recyclerView are set here, and the adapter built in onActivityCreated() uses both, so this
        // method must already have run.
        spanCount = getResources().getInteger( R.integer.tabalbums_card_span_count );
        
        recyclerView = (RecyclerView) rootView.findViewById( R.id.list );
        // The RecyclerView's own size does not depend on its content, so adapter changes need no
        // new layout pass of the view itself.
        recyclerView.setHasFixedSize( true );
        recyclerView.setLayoutManager( new GridLayoutManager( getActivity(), spanCount ) );
        emptyView = rootView.findViewById( R.id.music_list_empty_view );
        spinnerView = rootView.findViewById( R.id.music_list_tab_spinner );
        // The false form of crossFade is used in all the fragments below while data is pending,
        // and the true form once a result arrives.
        MiscUtils.crossFade( false, recyclerView, spinnerView );

        return rootView;
    }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onLoaderReset( Loader<List<Album>> loader )
  {
      Logger.log( TAG, "onLoaderReset" );

      // Drops the old albums, because the loader's data is no longer valid after a reset.
      adapter.setAlbums( null );
      MiscUtils.crossFade( false, recyclerView, spinnerView );
      emptyView.setVisibility( View.INVISIBLE );
  }

  @Override
  public void onLoadFinished( Loader<List<Album>> loader, List<Album> data )
  {
      // data is used without a null check, so the loader must always deliver a list, empty when
      // nothing matches.
      Logger.log( TAG, "onLoadFinished - data size: " + data.size() );

      adapter.setAlbums( data );
      MiscUtils.crossFade( true, recyclerView, spinnerView );
      // An empty result still fades in the list, then shows the empty view on top so the user sees
      // a message rather than a blank grid.
      if ( data.size() == 0 )
          emptyView.setVisibility( View.VISIBLE );
      else
          emptyView.setVisibility( View.INVISIBLE );
  }

  @Override
  public void onActivityCreated( Bundle savedInstanceState )
  {
      super.onActivityCreated( savedInstanceState );
      setHasOptionsMenu( true );
      
      common = (Common) Common.getAppContext();
      playbackService = common.getPlaybackService();
      playQueue = common.getPlayQueue();

      // Both width and height come from the same dimension, so album art is decoded as a square of
      // that many pixels.
      ImageWorker imageWorker = new AlbumArtLoader(getActivity(), 
                                          getResources().getDimensionPixelSize( R.dimen.tabalbums_cardview_album_art_size ),
                                          getResources().getDimensionPixelSize( R.dimen.tabalbums_cardview_album_art_size ) );
      // Each call to onActivityCreated creates a new thumbnail cache through MiscUtils for this
      // image worker.
      imageWorker.setCache( MiscUtils.createThumbsCache( getActivity() ) );

      adapter = new GenreArtistAlbumAdapter( getActivity(), imageWorker, spanCount, getArguments().getLong( "GENRE_ID" ), getArguments().getLong( "ARTIST_ID" ) );
      recyclerView.setAdapter( adapter );

      // With id -1, initLoader reuses a loader that already exists under that id, for example
      // after a configuration change, and delivers its last result instead of loading again.
      getLoaderManager().initLoader( -1, null, this );
  }
}

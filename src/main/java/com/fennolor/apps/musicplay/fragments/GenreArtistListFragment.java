/*
 * Lists the artists of one genre in a vertical list with dividers and small thumbnails, loading
 * them in the background. The genre id travels in the argument bundle from newInstance to both the
 * ArtistLoader in onCreateLoader and the GenreArtistAdapter. onCreateView must run before
 * onActivityCreated, which attaches the adapter to the RecyclerView built there and then starts
 * loader -1. onLoadFinished and onLoaderReset switch between spinner, list and empty view the same
 * way as the sibling fragments.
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

import com.fennolor.apps.musicplay.adapters.GenreArtistAdapter;
import com.fennolor.apps.musicplay.imageloader.AlbumArtLoader;
import com.fennolor.apps.musicplay.imageloader.ImageWorker;
import com.fennolor.apps.musicplay.loaders.ArtistLoader;
import com.fennolor.apps.musicplay.services.MusicData.Artist;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.musicplay.widgets.DividerItemDecoration;
import com.fennolor.apps.xfiplayer.R;

import java.util.List;

public class GenreArtistListFragment extends Fragment implements
        LoaderCallbacks<List<Artist>>
{
    private static final String TAG = GenreArtistListFragment.class.getSimpleName();

    public static final String FRAGMENT_TAG = TAG;

    final String loaderName = "GenreArtistListFragment";

    private Common common;

    private GenreArtistAdapter adapter;

    private View emptyView;
    private View spinnerView;

    private RecyclerView recyclerView;

    /**
     * The genre id is kept in the arguments so it is still there after the framework recreates the
     * fragment.
     */
    public static GenreArtistListFragment newInstance( long genreId )
    {
        Logger.log( TAG, "newInstance" );

        GenreArtistListFragment fragment = new GenreArtistListFragment();

        Bundle arg = new Bundle();
        arg.putLong( "GENRE_ID", genreId );
        fragment.setArguments( arg );

        return fragment;
    }

    @Override
    public Loader<List<Artist>> onCreateLoader( int id, Bundle args )
    {
        Logger.log( TAG, "onCreateLoader" );

        // The id and args parameters are unused; the same genre id always produces the same
        // loader.
        return new ArtistLoader( getActivity(), null, getArguments().getLong( "GENRE_ID" ) );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View rootView = inflater.inflate( R.layout.fragment_genre_artist_list, container, false );

        recyclerView = (RecyclerView) rootView.findViewById( R.id.list );
        recyclerView.setLayoutManager( new LinearLayoutManager( getActivity() ) );
        recyclerView.addItemDecoration( new DividerItemDecoration( getActivity(), R.drawable.tabtracks_listview_divider ) );
        emptyView = rootView.findViewById( R.id.music_list_empty_view );
        spinnerView = rootView.findViewById( R.id.music_list_tab_spinner );
        // The spinner stays up until onLoadFinished delivers the first list.
        MiscUtils.crossFade( false, recyclerView, spinnerView );

        return rootView;
    }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onLoaderReset( Loader<List<Artist>> loader )
  {
      Logger.log( TAG, "onLoaderReset" );

      // Passing null empties the adapter, since the reset loader's data may no longer be used.
      adapter.setArtists( null );
      MiscUtils.crossFade( false, recyclerView, spinnerView );
      emptyView.setVisibility( View.INVISIBLE );
  }

  @Override
  public void onLoadFinished( Loader<List<Artist>> loader, List<Artist> data )
  {
      // Expects a non-null list; a genre with no artists arrives as an empty list.
      Logger.log( TAG, "onLoadFinished - data size: " + data.size() );

      adapter.setArtists( data );
      MiscUtils.crossFade( true, recyclerView, spinnerView );
      // For zero artists the list is faded in and the empty view is shown, instead of leaving the
      // spinner up.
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

      // Thumbnails are sized to the track-list item width and height, which may differ from each
      // other, unlike the square album art.
      ImageWorker imageWorker = new AlbumArtLoader(getActivity(), 
                                          getResources().getDimensionPixelSize( R.dimen.tabtracks_item_thumb_width ),
                                          getResources().getDimensionPixelSize( R.dimen.tabtracks_item_thumb_height ) );
      // Each creation of the activity gets a new thumbnail cache from MiscUtils for this worker.
      imageWorker.setCache( MiscUtils.createThumbsCache( getActivity() ) );

      adapter = new GenreArtistAdapter( getActivity(), imageWorker, getArguments().getLong( "GENRE_ID" ) );
      recyclerView.setAdapter( adapter );

      // initLoader with -1 reuses an existing loader under that id and its last result rather than
      // starting a new load.
      getLoaderManager().initLoader( -1, null, this );
  }
}

/*
 * Lists all genres and keeps the first loaded list in the shared play queue as a cache.
 * onActivityCreated fills the adapter straight from the queue when it already holds genres, and
 * starts the loader only when it holds none. onLoadFinished stores the result in the queue only
 * while the queue's list is empty. A later reload through reloadGenres therefore refreshes the
 * screen but leaves the cached genres unchanged. The loader id and title come from the arguments
 * set by newInstance.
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

import com.fennolor.apps.musicplay.adapters.GenreAdapter;
import com.fennolor.apps.musicplay.loaders.GenreLoader;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData.Genre;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.musicplay.widgets.DividerItemDecoration;
import com.fennolor.apps.xfiplayer.R;

import java.util.List;

public class GenreListFragment extends Fragment implements LoaderCallbacks<List<Genre>>
{
    private static final String TAG = GenreListFragment.class.getSimpleName();

    final String loaderName = "GenreFragment";

    private Common common;
    private AudioPlaybackService playbackService;
    private PlayQueue playQueue;

    private GenreAdapter adapter;

    private View spinnerView;
    private View emptyView;

    private RecyclerView recyclerView;

    /**
     * loaderId is stored in the arguments, and onCreateLoader compares incoming ids against it. The
     * title is passed on to the loader.
     */
    public static GenreListFragment newInstance( String title, int loaderId )
    {
        Logger.log( TAG, "newInstance" );

        GenreListFragment fragment = new GenreListFragment();

        Bundle arg = new Bundle();
        arg.putString( "fragment_title", title );
        arg.putInt( "fragment_loaderId", loaderId );
        fragment.setArguments( arg );

        return fragment;
    }

    @Override
    public Loader<List<Genre>> onCreateLoader( int id, Bundle arg )
    {
        Logger.log( TAG, "onCreateLoader" );

        // Any id other than the stored one yields null, so this fragment builds a loader only for
        // its own id.
        Loader<List<Genre>> loader = null;

        // Example: after newInstance("Genres", 3), only a request for id 3 creates a GenreLoader
        // with title "Genres".
        if ( getArguments().getInt( "fragment_loaderId" ) == id )
            loader = new GenreLoader( getActivity(), getArguments().getString( "fragment_title" ) );

        return loader;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View rootView = inflater.inflate( R.layout.fragment_genre_list, container, false );

        recyclerView = (RecyclerView) rootView.findViewById( R.id.list );
        recyclerView.setLayoutManager( new LinearLayoutManager( getActivity() ) );
        recyclerView.addItemDecoration( new DividerItemDecoration( getActivity(), R.drawable.tabgenres_listview_divider ) );
        emptyView = rootView.findViewById( R.id.music_list_empty_view );
        spinnerView = rootView.findViewById( R.id.music_list_tab_spinner );
        // The spinner is shown at first; onActivityCreated may switch to the list right away on a
        // cache hit.
        MiscUtils.crossFade( false, recyclerView, spinnerView );

        return rootView;
    }

    public void reloadGenres()
    {
        // Does nothing until onActivityCreated() has found a play queue. It uses the stored loader id, the one
        // onCreateLoader matches against.
        if ( playQueue != null )
            getLoaderManager().restartLoader( getArguments().getInt( "fragment_loaderId" ), null, this );
    }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onLoaderReset( Loader<List<Genre>> loader )
  {
      Logger.log( TAG, "onLoaderReset" );

      // Clears the rows only; the genres cached in the play queue are kept.
      adapter.setGenres( null );
      MiscUtils.crossFade( false, recyclerView, spinnerView );
      emptyView.setVisibility( View.INVISIBLE );
  }

  @Override
  public void onLoadFinished( Loader<List<Genre>> loader, List<Genre> data )
  {
      // data is used without a null check, so the loader must deliver a list, possibly empty.
      Logger.log( TAG, "onLoadFinished - data size: " + data.size() );

      // Keep the loaded genres in the play queue if it has none yet
      if ( playQueue != null && playQueue.getGenres().isEmpty() )
          playQueue.setGenres( data );

      // The adapter always gets the fresh result, even when the cache above was left alone.
      adapter.setGenres( data );
      MiscUtils.crossFade( true, recyclerView, spinnerView );
      // An empty result fades in the list and shows the empty view rather than keeping the
      // spinner.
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

      adapter = new GenreAdapter( getActivity() );
      recyclerView.setAdapter( adapter );

      // Cache hit: the genres are shown at once and no loader is started, so onLoadFinished will
      // not run until reloadGenres is called.
      if ( playQueue != null && !playQueue.getGenres().isEmpty() )
      {
          MiscUtils.crossFade( true, recyclerView, spinnerView );
          adapter.setGenres( playQueue.getGenres() );
      }
      else
      {
          MiscUtils.crossFade( false, recyclerView, spinnerView );
          // Cache miss: the spinner stays until the loader with the stored id delivers. initLoader
          // reuses that loader if it already exists.
          getLoaderManager().initLoader( getArguments().getInt( "fragment_loaderId" ), null, this );
      }
  }
}

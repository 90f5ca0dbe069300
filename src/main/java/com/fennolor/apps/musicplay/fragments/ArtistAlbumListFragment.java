/*
 * Shows the albums of one artist in a grid whose column count comes from an integer resource.
 * newInstance stores the artist id, which both the AlbumLoader and the AlbumsOfArtistAdapter
 * receive. onCreateView must run first, because it sets spanCount and the views that
 * onActivityCreated needs to build the art loader and adapter before starting loader -1. Results
 * go only to the adapter; nothing is cached in the PlayQueue, so each new instance loads again.
 */
package com.fennolor.apps.musicplay.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.apps.musicplay.adapters.AlbumsOfArtistAdapter;
import com.fennolor.apps.musicplay.loaders.AlbumLoader;
import com.fennolor.apps.musicplay.imageloader.AlbumArtLoader;
import com.fennolor.apps.musicplay.imageloader.ImageWorker;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.xfiplayer.R;

import java.util.List;

/**
 * Displays album listing of a tracks artist.
 *
 */
public class ArtistAlbumListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<MusicData.Album>> {

    private static final String TAG = ArtistAlbumListFragment.class.getSimpleName();

    public static final String FRAGMENT_TAG = TAG;

    private Common common;

    private AudioPlaybackService playbackService;

    private PlayQueue playQueue;

    private AlbumsOfArtistAdapter adapter;

    private View emptyView;

    private RecyclerView recyclerView;

    private View spinner;

    private int spanCount;

    final String fragmentName = "ArtistAlbumListFragment";
    
    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @param artistId
     * @return A new instance of fragment ArtistAlbumListFragment.
     */
    public static ArtistAlbumListFragment newInstance(long artistId) {
        Logger.trace(TAG, "newInstance");
        ArtistAlbumListFragment fragment = new ArtistAlbumListFragment();
        Bundle args = new Bundle();
        // onCreateLoader and onActivityCreated both read this key back; a missing key would give
        // 0.
        args.putLong("ARTIST_ID", artistId);
        fragment.setArguments(args);
        return fragment;
    }

    public ArtistAlbumListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_artist_album_list, container, false);
        // Stored so onActivityCreated can pass the same column count to the adapter.
        spanCount = getResources().getInteger(R.integer.tabalbums_card_span_count);

        recyclerView = (RecyclerView) rootView
                .findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));

        emptyView = rootView.findViewById(R.id.music_list_empty_view);

        spinner = rootView.findViewById(R.id.music_list_tab_spinner);
        // Stays in the loading state until onLoadFinished passes true.
        MiscUtils.crossFade(false, recyclerView, spinner);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public android.support.v4.content.Loader<List<MusicData.Album>> onCreateLoader(int id, Bundle args) {
        Logger.trace(TAG, "onCreateLoader");
        // Every id gets the same loader: a null title, -1 in the third position, and the saved
        // artist id in the fourth.
        return new AlbumLoader(getActivity(), null,
                -1, getArguments().getLong("ARTIST_ID"));
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<MusicData.Album>> loader) {
        Logger.trace(TAG, "onLoaderReset");
        // Drops the released data and returns to the loading state with the empty message hidden.
        adapter.setAlbums(null);
        MiscUtils.crossFade(false, recyclerView, spinner);
        emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<MusicData.Album>> loader,
                               List<MusicData.Album> data) {
        // data must not be null, or data.size() would throw.
        Logger.trace(TAG, "onLoadFinished - data size: " + data.size());

        // Results are shown directly and never stored in the PlayQueue.
        adapter.setAlbums(data);
        MiscUtils.crossFade(true, recyclerView, spinner);
        if(data.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
        else{
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The cast requires the application context to be a Common instance.
        common = (Common) Common.getAppContext();
        playbackService = common.getPlaybackService();
        playQueue = common.getPlayQueue();

        // One dimension resource is used for both width and height, so the art is requested at a
        // square size.
        ImageWorker art = new AlbumArtLoader(
                getActivity(),
                getResources().getDimensionPixelSize(
                        R.dimen.tabalbums_cardview_album_art_size),
                getResources().getDimensionPixelSize(
                        R.dimen.tabalbums_cardview_album_art_size));
        art.setCache(MiscUtils.createThumbsCache(getActivity()));

        // The adapter gets the column count from onCreateView and the same artist id that the
        // loader uses.
        adapter = new AlbumsOfArtistAdapter(getActivity(), art, spanCount, getArguments()
                .getLong("ARTIST_ID"));
        recyclerView.setAdapter(adapter);

        // Started after the adapter exists, because onLoadFinished writes to it; an existing
        // loader for id -1 is reused.
        getLoaderManager().initLoader(-1, null, this);
    }
}

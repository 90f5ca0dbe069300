/*
 * Shows all albums in a grid, filled either from the album list cached in the shared PlayQueue or
 * from an AlbumLoader. onCreateView builds the views; onActivityCreated then uses those views to
 * create the art loader and adapter, and shows cached albums at once if there are any. The loader
 * callbacks fill the adapter and copy the result into the PlayQueue only while its album list is
 * still empty. refreshList redisplays that cached list without loading again. The loader id and
 * title travel in the arguments set by newInstance.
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

import com.fennolor.apps.musicplay.adapters.AlbumAdapter;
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

public class AlbumListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<MusicData.Album>> {

    private static final String TAG = AlbumListFragment.class
            .getSimpleName();

    @SuppressWarnings("unused")
    private Common common;

    @SuppressWarnings("unused")
    private AudioPlaybackService playbackService;

    private PlayQueue playQueue;

    private AlbumAdapter adapter;

    private View emptyView;

    private RecyclerView recyclerView;

    private View spinner;

    private View rootView;

    private int spanCount;

    final String fragmentName = "AlbumFragment";

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @return A new instance of fragment AlbumFragment.
     */
    public static AlbumListFragment newInstance(String fragmentTitle, int loaderId) {
        // The values are stored as arguments so they survive the framework recreating the fragment
        // through the empty constructor; onCreateLoader reads both keys back.
        Logger.trace(TAG, "newInstance");
        AlbumListFragment albumFragment = new AlbumListFragment();
        Bundle args = new Bundle();
        args.putString("fragment_title", fragmentTitle);
        args.putInt("fragment_loaderId", loaderId);
        albumFragment.setArguments(args);

        return albumFragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; its state
     * comes from the arguments instead.
     */
    public AlbumListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_album_list, container,
                false);

        // spanCount is read here and later passed to the adapter in onActivityCreated, so this
        // method must run first.
        spanCount = getResources().getInteger(R.integer.tabalbums_card_span_count);

        recyclerView = (RecyclerView) rootView
                .findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));

        emptyView = rootView.findViewById(R.id.music_list_empty_view);

        spinner = rootView.findViewById(R.id.music_list_tab_spinner);
        // Starts in the false state, which is also used in onLoaderReset; true is passed only once
        // albums are set on the adapter.
        MiscUtils.crossFade(false, recyclerView, spinner);

        return rootView;
    }

    /**
     * Does nothing before onCreateView has set rootView. playQueue and adapter are both assigned
     * in onActivityCreated, so the inner branch runs only once the adapter exists. With a null
     * playQueue the grid is still cross-faded to its loaded state, but its contents stay
     * unchanged.
     */
    public void refreshList() {
        if (rootView != null) {
            if (playQueue != null) {
                adapter.setAlbums(playQueue.getAlbums());
                if (playQueue.getAlbums().isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.INVISIBLE);
                }
            }
            MiscUtils.crossFade(true, recyclerView, spinner);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public android.support.v4.content.Loader<List<MusicData.Album>> onCreateLoader(
            int id, Bundle args) {
        Logger.trace(TAG, "onCreateLoader");
        // Only the id saved by newInstance gets a loader, built with the saved title; any other id
        // gets null.
        return getArguments().getInt("fragment_loaderId") == id ? new AlbumLoader(
                getActivity(), getArguments().getString("fragment_title"), -1, -1)
                : null;
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<MusicData.Album>> loader) {
        Logger.trace(TAG, "onLoaderReset");
        // After a reset the loader's old list may no longer be used, so the adapter drops it and
        // the view returns to the loading state with the empty message hidden.
        adapter.setAlbums(null);
        MiscUtils.crossFade(false, recyclerView, spinner);
        emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<MusicData.Album>> loader,
            List<MusicData.Album> data) {
        // data must not be null; data.size() here would throw on a null list.
        Logger.trace(TAG, "onLoadFinished - data size: " + data.size());

        // Seeds the queue only while its album list is empty. Example: the queue is empty and the
        // loader returns 120 albums, so the queue gets those 120. A later load of 130 albums
        // leaves the queue at 120 while the adapter shows 130.
        if (playQueue != null && playQueue.getAlbums().isEmpty()) {
            playQueue.setAlbums(data);
        }
        adapter.setAlbums(data);
        MiscUtils.crossFade(true, recyclerView, spinner);
        // The empty message shows only for zero results; INVISIBLE hides it but keeps its layout
        // space.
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

        // The cast requires the application context to be a Common instance; otherwise it throws
        // ClassCastException.
        common = (Common) Common.getAppContext();
        playbackService = common.getPlaybackService();
        playQueue = common.getPlayQueue();

        // The same dimension resource is passed for both width and height, so the art is requested
        // at a square size.
        ImageWorker art = new AlbumArtLoader(
                getActivity(),
                getResources().getDimensionPixelSize(
                        R.dimen.tabalbums_cardview_album_art_size),
                getResources().getDimensionPixelSize(
                        R.dimen.tabalbums_cardview_album_art_size));
        art.setCache(MiscUtils.createThumbsCache(getActivity()));

        // spanCount was set in onCreateView, and recyclerView must already exist here.
        adapter = new AlbumAdapter(getActivity(), art, spanCount);
        recyclerView.setAdapter(adapter);

        // Cached albums are shown at once without waiting for a loader; otherwise the loading
        // state stays until onLoadFinished.
        if (playQueue != null && !playQueue.getAlbums().isEmpty()) {
            MiscUtils.crossFade(true, recyclerView, spinner);
            adapter.setAlbums(playQueue.getAlbums());
        } else {
            MiscUtils.crossFade(false, recyclerView, spinner);
        }

    }
}

/*
 * Lists all artists in a divided vertical list with thumbnails, filled either from the artist list
 * cached in the shared PlayQueue or from an ArtistLoader. onCreateView builds the views.
 * onActivityCreated gets Common, creates the art loader and adapter, and either shows cached
 * artists at once or sets the loading state. The loader callbacks fill the adapter and copy the
 * result into the PlayQueue only while its artist list is empty. refreshList redisplays that
 * cached list without loading again.
 */
package com.fennolor.apps.musicplay.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.apps.musicplay.adapters.ArtistAdapter;
import com.fennolor.apps.musicplay.loaders.ArtistLoader;
import com.fennolor.apps.musicplay.imageloader.AlbumArtLoader;
import com.fennolor.apps.musicplay.imageloader.ImageWorker;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.musicplay.widgets.DividerItemDecoration;
import com.fennolor.apps.xfiplayer.R;

import java.util.List;

/**
 * A simple {@link Fragment} subclass listing the artists. Use the
 * {@link ArtistListFragment#newInstance} factory method to create an instance
 * of this fragment.
 *
 */
public class ArtistListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<MusicData.Artist>> {

    private static final String TAG = ArtistListFragment.class
            .getSimpleName();

    @SuppressWarnings("unused")
    private Common common;

    @SuppressWarnings("unused")
    private AudioPlaybackService playbackService;

    private PlayQueue playQueue;

    private ArtistAdapter adapter;

    private View emptyView;

    private RecyclerView recyclerView;

    private View spinner;

    private View rootView;

    final String fragmentName = "ArtistFragment";

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @return A new instance of fragment ArtistListFragment.
     */
    public static ArtistListFragment newInstance(String fragmentTitle,int loaderId) {
        Logger.trace(TAG, "newInstance");

        ArtistListFragment artistFragment = new ArtistListFragment();
        Bundle args = new Bundle();
        // onCreateLoader reads both keys back: the loader id to match and the title to pass on.
        args.putString("fragment_title", fragmentTitle);
        args.putInt("fragment_loaderId", loaderId);
        artistFragment.setArguments(args);

        return artistFragment;
    }

    public ArtistListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_artist_list,
                container, false);

        recyclerView = (RecyclerView) rootView
                .findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(
                new DividerItemDecoration(getActivity(), R.drawable.tabtracks_listview_divider));

        emptyView = rootView.findViewById(R.id.music_list_empty_view);

        // Unlike the album fragments, this method does not cross-fade. onActivityCreated sets the
        // first state once it knows whether cached artists exist.
        spinner = rootView.findViewById(R.id.music_list_tab_spinner);

        return rootView;
    }

    /**
     * Does nothing before onCreateView has set rootView. playQueue and adapter are both assigned
     * in onActivityCreated, so the inner branch runs only once the adapter exists. With a null
     * playQueue the list is cross-faded to its loaded state, but its contents stay unchanged.
     */
    public void refreshList() {
        if (rootView != null) {
            if (playQueue != null) {
                adapter.setArtists(playQueue.getArtists());
                if (playQueue.getArtists().isEmpty()) {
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
    public android.support.v4.content.Loader<List<MusicData.Artist>> onCreateLoader(
            int id, Bundle args) {
        Logger.trace(TAG, "onCreateLoader");
        // Only the id saved by newInstance gets a loader, built with the saved title; any other id
        // gets null.
        return getArguments().getInt("fragment_loaderId") == id ? new ArtistLoader(
                getActivity(), getArguments().getString("fragment_title"),-1)
                : null;
    }

    @Override
    public void onLoaderReset(
            android.support.v4.content.Loader<List<MusicData.Artist>> loader) {
        Logger.trace(TAG, "onLoaderReset");
        // Drops the released data and returns to the loading state with the empty message hidden.
        adapter.setArtists(null);
        MiscUtils.crossFade(false, recyclerView, spinner);
        emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadFinished(
            android.support.v4.content.Loader<List<MusicData.Artist>> loader,
            List<MusicData.Artist> data) {
        // data must not be null, or data.size() would throw.
        Logger.trace(TAG, "onLoadFinished - data size: " + data.size());

        // Seeds the queue only while its artist list is empty. Example: the queue is empty and the
        // loader returns 40 artists, so the queue gets those 40. A later load of 45 artists leaves
        // the queue at 40 while the adapter shows 45.
        if (playQueue != null && playQueue.getArtists().isEmpty()) {
            playQueue.setArtists(data);
        }

        adapter.setArtists(data);
        MiscUtils.crossFade(true, recyclerView, spinner);
        // The empty message shows only for zero results; INVISIBLE keeps its layout space.
        if (data.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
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

        // Thumbnails take separate width and height resources, unlike the square art size used by
        // the album grids.
        ImageWorker art = new AlbumArtLoader(
                getActivity(),
                getResources().getDimensionPixelSize(
                        R.dimen.tabtracks_item_thumb_width),
                getResources().getDimensionPixelSize(
                        R.dimen.tabtracks_item_thumb_height));
        art.setCache(MiscUtils.createThumbsCache(getActivity()));

        adapter = new ArtistAdapter(getActivity(), art);
        recyclerView.setAdapter(adapter);

        // Cached artists are shown at once. Otherwise the loading state is set here, since
        // onCreateView did not set one.
        if (playQueue != null && !playQueue.getArtists().isEmpty()) {
            MiscUtils.crossFade(true, recyclerView, spinner);
            adapter.setArtists(playQueue.getArtists());
        } else {
            MiscUtils.crossFade(false, recyclerView, spinner);
        }
    }
}

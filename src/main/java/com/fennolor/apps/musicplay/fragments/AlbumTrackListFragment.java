/*
 * Shows the tracks of one album as a divided vertical list. newInstance stores the album id.
 * onActivityCreated creates the TrackAdapter and starts loader -1, whose SongListLoader reads that
 * id back from the arguments. Each finished load is written to the shared PlayQueue as the album's
 * songs and then shown, with an empty message when the album has no tracks. The three public
 * now-playing methods forward to the adapter.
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

import com.fennolor.apps.musicplay.adapters.TrackAdapter;
import com.fennolor.apps.musicplay.loaders.SongListLoader;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.musicplay.widgets.DividerItemDecoration;
import com.fennolor.apps.xfiplayer.R;

import java.util.List;

public class AlbumTrackListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<MusicData.Song>> {

    private static final String TAG = AlbumTrackListFragment.class.getSimpleName();

    public static final String FRAGMENT_TAG = TAG;

    @SuppressWarnings("unused")
    private Common common;

    @SuppressWarnings("unused")
    private AudioPlaybackService playbackService;

    private PlayQueue playQueue;

    private RecyclerView recyclerView;

    private TrackAdapter adapter;

    private View emptyView;

    private View spinner;

    final String fragmentName = "AlbumTrackListFragment";

    public static AlbumTrackListFragment newInstance(long albumId) {
        Logger.trace(TAG, "newInstance");
        AlbumTrackListFragment fragment = new AlbumTrackListFragment();
        Bundle args = new Bundle();
        // onCreateLoader reads this key back; if the fragment was built without newInstance,
        // Bundle.getLong would return its default of 0.
        args.putLong("ALBUM_ID", albumId);
        fragment.setArguments(args);
        return fragment;
    }

    public AlbumTrackListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_album_track_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.albumtab_tracks_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(
                new DividerItemDecoration(getActivity(), R.drawable.tabalbumtracks_listview_divider));

        emptyView = rootView.findViewById(R.id.music_list_empty_view);

        spinner = rootView.findViewById(R.id.music_list_tab_spinner);
        // Starts in the loading state until onLoadFinished passes true.
        MiscUtils.crossFade(false, recyclerView, spinner);

        return rootView;
    }

    /**
     * The adapter exists only after onActivityCreated. The null check lets this, clearNowPlaying and
     * startNowPlayingAnimation be called earlier without effect.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.refreshPlayingState();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public android.support.v4.content.Loader<List<MusicData.Song>> onCreateLoader(int id, Bundle args) {
        Logger.trace(TAG, "onCreateLoader");
        // The id parameter is not checked, so every id gets the same loader, built from the saved
        // album id.
        return new SongListLoader(getActivity(), null,
                getArguments().getLong("ALBUM_ID"), -1, -1);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<MusicData.Song>> loader) {
        Logger.trace(TAG, "onLoaderReset");
        // Clears the adapter's reference to the released data and returns to the loading state.
        adapter.setTracks(null);
        MiscUtils.crossFade(false, recyclerView, spinner);
        emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<MusicData.Song>> loader,
                               List<MusicData.Song> data) {
        // data must not be null, or data.size() would throw.
        Logger.trace(TAG, "onLoadFinished - data size: " + data.size());

        // Unlike the album and artist lists, this replaces the queue's album songs on every load,
        // not only when they are empty, so after each load the queue holds this album's tracks.
        if (playQueue != null) {
            playQueue.setAlbumSongs(data);
        }
        adapter.setTracks(data);
        MiscUtils.crossFade(true, recyclerView, spinner);
        if(data.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
        else{
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Forwards to the adapter; before onActivityCreated this has no effect.
     */
    public void startNowPlayingAnimation() {
        if (adapter != null) {
            adapter.startNowPlayingAnimation();
        }
    }

    public void clearNowPlaying() {
        if (adapter != null) {
            adapter.clearNowPlaying();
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

        adapter = new TrackAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // Started last because onLoadFinished uses adapter and playQueue, which are assigned just
        // above. initLoader reuses an existing loader for id -1 and may deliver its last result
        // again.
        getLoaderManager().initLoader(-1, null, this);
    }
}

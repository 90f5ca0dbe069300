/*
 * Shows the tracks of one album, limited to one artist, as a divided vertical list. newInstance
 * stores both ids. The SongListLoader started in onActivityCreated receives the album id third and
 * the artist id fourth. Each finished load replaces the PlayQueue's album songs and fills the
 * TrackAdapter. The public methods update the adapter's now-playing state once the adapter exists.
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

/**
 * Displays track listing of an album of an artist.
 *
 */
public class ArtistAlbumTrackListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<MusicData.Song>> {

    private static final String TAG = ArtistAlbumTrackListFragment.class
            .getSimpleName();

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

    final String fragmentName = "ArtistAlbumTrackListFragment";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ArtistAlbumTrackListFragment.
     */
    public static ArtistAlbumTrackListFragment newInstance(long albumId, long artistId) {
        Logger.trace(TAG, "newInstance");
        ArtistAlbumTrackListFragment fragment = new ArtistAlbumTrackListFragment();
        Bundle args = new Bundle();
        // Both keys are read back in onCreateLoader; either one missing would make Bundle.getLong
        // return 0.
        args.putLong("ALBUM_ID", albumId);
        args.putLong("ARTIST_ID", artistId);
        fragment.setArguments(args);
        return fragment;
    }

    public ArtistAlbumTrackListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_artist_album_track_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.artisttab_tracks_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                R.drawable.tabalbumtracks_listview_divider));

        emptyView = rootView.findViewById(R.id.music_list_empty_view);

        spinner = rootView.findViewById(R.id.music_list_tab_spinner);
        // Stays in the loading state until onLoadFinished passes true.
        MiscUtils.crossFade(false, recyclerView, spinner);

        return rootView;
    }

    /**
     * The adapter exists only after onActivityCreated. The null check makes this, clearNowPlaying
     * and startNowPlayingAnimation harmless before then.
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
        // The id parameter is not checked; every id gets a loader for the saved album id and
        // artist id.
        return new SongListLoader(getActivity(), null, getArguments()
                .getLong("ALBUM_ID"), getArguments().getLong("ARTIST_ID"), -1);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<MusicData.Song>> loader) {
        Logger.trace(TAG, "onLoaderReset");
        // Drops the released data and returns to the loading state with the empty message hidden.
        adapter.setTracks(null);
        MiscUtils.crossFade(false, recyclerView, spinner);
        emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<MusicData.Song>> loader,
                               List<MusicData.Song> data) {
        // data must not be null, or data.size() would throw.
        Logger.trace(TAG, "onLoadFinished - data size: " + data.size());

        // Replaced on every load. Example: after album A and then album B are opened, the queue's
        // album songs are B's tracks.
        if (playQueue != null) {
            playQueue.setAlbumSongs(data);
        }

        // The empty message shows only when the load returns zero tracks.
        adapter.setTracks(data);
        MiscUtils.crossFade(true, recyclerView, spinner);
        if (data.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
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

    /**
     * Same guard as startNowPlayingAnimation: there is no effect before the adapter exists.
     */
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

        // Started last because onLoadFinished needs adapter and playQueue, which are assigned just
        // above.
        getLoaderManager().initLoader(-1, null, this);
    }
}

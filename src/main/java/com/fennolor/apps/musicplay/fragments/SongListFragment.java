/*
 * Shows every track of the play queue's all-songs list, with a spinner until songs are known and
 * an empty view when the list is empty. onCreateView finds the list, spinner and empty view.
 * onActivityCreated then takes the PlayQueue from the application, builds the album-art loader and
 * the SongAdapter, and either shows songs already loaded or keeps the spinner. The owning screen
 * later calls refreshSongs once the library has loaded, and calls refreshNowPlaying and the
 * animation methods as playback changes. All four public methods do nothing while the adapter is
 * null, so calls made before onActivityCreated are dropped, not queued.
 */
package com.fennolor.apps.musicplay.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.apps.musicplay.adapters.SongAdapter;
import com.fennolor.apps.musicplay.imageloader.AlbumArtLoader;
import com.fennolor.apps.musicplay.imageloader.ImageWorker;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.musicplay.widgets.DividerItemDecoration;
import com.fennolor.apps.xfiplayer.R;

/**
 * A simple {@link Fragment} subclass listing all tracks, headed by the "shuffle all" row. The
 * tracks are the play queue's all-songs list, which the library loader fills, so this fragment
 * runs no loader of its own. Use the {@link SongListFragment#newInstance} factory method to create
 * an instance of this fragment.
 */
public class SongListFragment extends Fragment {

    private static final String TAG = SongListFragment.class
            .getSimpleName();

    /**
     * Taken from the application in onActivityCreated; if it is null, refreshSongs only switches
     * the spinner for the list.
     */
    private PlayQueue playQueue;

    private SongAdapter adapter;

    /**
     * Made VISIBLE or INVISIBLE by refreshSongs only; onActivityCreated leaves it as the layout
     * defines it.
     */
    private View emptyView;

    private RecyclerView recyclerView;

    /**
     * Paired with recyclerView in MiscUtils.crossFade: true once songs are shown, false while
     * still waiting.
     */
    private View spinner;

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @return A new instance of fragment SongListFragment.
     */
    public static SongListFragment newInstance(String fragmentTitle, int loaderId) {
        // The title and loader id go into the arguments Bundle under "fragment_title" and
        // "fragment_loaderId", which the framework keeps when it recreates the fragment.
        Logger.trace(TAG, "newInstance");

        SongListFragment songFragment = new SongListFragment();
        Bundle args = new Bundle();
        args.putString("fragment_title", fragmentTitle);
        args.putInt("fragment_loaderId", loaderId);
        songFragment.setArguments(args);

        return songFragment;
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment; create
     * instances through newInstance.
     */
    public SongListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View rootView = inflater.inflate(R.layout.fragment_song_list,
                container, false);

        recyclerView = (RecyclerView) rootView
                .findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Puts the tab divider drawable between rows; no divider follows the last row.
        recyclerView.addItemDecoration(
                new DividerItemDecoration(getActivity(), R.drawable.tabtracks_listview_divider));

        emptyView = rootView.findViewById(R.id.music_list_empty_view);

        spinner = rootView.findViewById(R.id.music_list_tab_spinner);

        return rootView;
    }

    /**
     * Shows the play queue's all-songs list. Does nothing until onActivityCreated has made the
     * adapter, so it may be called before the view exists.
     */
    public void refreshSongs() {
        if (adapter != null) {
            if (playQueue != null) {
                adapter.setSongs(playQueue.getAllSongs());
                // INVISIBLE rather than GONE, so the empty view keeps its space in the layout.
                if (playQueue.getAllSongs().isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.INVISIBLE);
                }
            }
            // Runs even when playQueue is null, so a refresh always ends with the same
            // crossFade(true) that onActivityCreated uses for loaded songs.
            MiscUtils.crossFade(true, recyclerView, spinner);
        }
    }

    /**
     * Moves the now-playing indicator to the current track.
     */
    public void refreshNowPlaying() {
        if (adapter != null) {
            adapter.refreshNowPlaying();
        }
    }

    /**
     * Called while playing: animates the now-playing indicator.
     */
    public void startPlayingAnimation() {
        if (adapter != null) {
            adapter.startPlayingAnimation();
        }
    }

    /**
     * Called when paused or stopped: stills the now-playing indicator.
     */
    public void stopPlayingAnimation() {
        if (adapter != null) {
            adapter.stopPlayingAnimation();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The application object must be a Common, or this cast throws ClassCastException.
        Common common = (Common) Common.getAppContext();
        playQueue = common.getPlayQueue();

        // Thumbnails are loaded at the row thumb's dimension in pixels, so each image is sized for
        // its cell.
        ImageWorker art = new AlbumArtLoader(
                getActivity(),
                getResources().getDimensionPixelSize(
                        R.dimen.tabtracks_item_thumb_width),
                getResources().getDimensionPixelSize(
                        R.dimen.tabtracks_item_thumb_height));
        // Gives the loader the shared thumbnail cache from MiscUtils.
        art.setCache(MiscUtils.createThumbsCache(getActivity()));

        adapter = new SongAdapter(getActivity(), art);
        // The adapter is attached before any songs are set; setSongs below then fills the list
        // that is already on screen.
        recyclerView.setAdapter(adapter);

        // Songs already loaded are shown at once. Otherwise the spinner stays until refreshSongs.
        if (playQueue != null && !playQueue.getAllSongs().isEmpty()) {
            // Same switch from spinner to list that refreshSongs makes, so the list looks the same
            // whichever path fills it.
            MiscUtils.crossFade(true, recyclerView, spinner);
            adapter.setSongs(playQueue.getAllSongs());
        } else {
            MiscUtils.crossFade(false, recyclerView, spinner);
        }
    }
}

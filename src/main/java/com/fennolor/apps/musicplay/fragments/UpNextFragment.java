/*
 * Shows the play queue in a RecyclerView whose rows can be dragged into a new order.
 * onActivityCreated builds the album-art loader and UpNextAdapter, loads the queue into it, and
 * attaches an ItemTouchHelper built on a SwipeDragCallback. The adapter gets this fragment as its
 * OnStartDragListener, so its rows start a drag through onStartDrag. The public playback and
 * reload methods pass straight to the adapter and do nothing until onActivityCreated has created
 * it.
 */
package com.fennolor.apps.musicplay.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.apps.musicplay.adapters.UpNextAdapter;
import com.fennolor.apps.musicplay.imageloader.AlbumArtLoader;
import com.fennolor.apps.musicplay.imageloader.ImageWorker;
import com.fennolor.apps.musicplay.listeners.OnStartDragListener;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.musicplay.utils.SwipeDragCallback;
import com.fennolor.apps.xfiplayer.R;

/**
 *
 * Fragment housing the play queue ("Up Next"), whose rows can be reordered by dragging
 */
public class UpNextFragment extends Fragment implements OnStartDragListener {

    private static final String LOG_TAG = UpNextFragment.class.getSimpleName();
    /**
     * Public copy of the log tag for code outside this class.
     */
    public static final String TAG = LOG_TAG;

    private RecyclerView recyclerView;
    private UpNextAdapter adapter;
    /**
     * Set in onActivityCreated; onStartDrag uses it, so drags can start only after that call.
     */
    private ItemTouchHelper itemTouchHelper;

    public UpNextFragment() {
        // Required empty public constructor
    }

    public static UpNextFragment newInstance() {
        // No arguments are stored, so the fragment needs no Bundle to be recreated.
        Logger.i(LOG_TAG, "newInstance>");
        return new UpNextFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager attaches the view itself.
        View rootView = inflater.inflate(R.layout.fragment_up_next, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ImageWorker art = new AlbumArtLoader(
                getActivity(),
                getResources().getDimensionPixelSize(R.dimen.tabtracks_item_thumb_width),
                getResources().getDimensionPixelSize(R.dimen.tabtracks_item_thumb_height));
        // Uses the same thumbnail sizes and the same shared cache as the song list.
        art.setCache(MiscUtils.createThumbsCache(getActivity()));

        // this is passed as the OnStartDragListener, so a row can hand itself to onStartDrag.
        adapter = new UpNextAdapter(getActivity(), art, this);
        // The adapter has no songs until the queue is loaded, so this comes before the first layout.
        adapter.reloadQueue();
        recyclerView.setAdapter(adapter);

        // The callback wraps the adapter; attaching the helper connects it to the list's touch
        // events.
        itemTouchHelper = new ItemTouchHelper(new SwipeDragCallback(adapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Precondition: onActivityCreated has run, since it is the only place itemTouchHelper is
        // set.
        itemTouchHelper.startDrag(viewHolder);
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

    /**
     * Moves the now-playing indicator to the current track.
     */
    public void refreshNowPlaying() {
        if (adapter != null) {
            adapter.refreshNowPlaying();
        }
    }

    /**
     * Shows the queue again after its order changed, as shuffling does.
     */
    public void reloadQueue() {
        // Does nothing before onActivityCreated; the adapter loads the queue itself when it is
        // created.
        if (adapter != null) {
            adapter.reloadQueue();
        }
    }
}

/*
 * Shows the play queue as a reorderable, swipe-dismissable list in which adapter positions equal
 * queue positions. reloadQueue takes the queue's list from the shared PlayQueue. Taps jump
 * playback to the tapped row. Drag moves and dismissals adjust the queue's playing position, then
 * save the queue through the application object. The now-playing indicator logic matches the song
 * list's: every created holder is tracked so refreshNowPlaying can update visible rows without
 * rebinding.
 */
package com.fennolor.apps.musicplay.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.musicplay.listeners.ItemTouchHelperAdapter;
import com.fennolor.apps.musicplay.listeners.ItemTouchHelperViewHolder;
import com.fennolor.apps.musicplay.listeners.OnItemClickListener;
import com.fennolor.apps.musicplay.listeners.OnStartDragListener;
import com.fennolor.apps.musicplay.imageloader.ImageWorker;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData.Song;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.xfiplayer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpNextAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements OnItemClickListener, ItemTouchHelperAdapter {

    private final String tag = "UpNextAdapter";

    private final Context context;
    private final LayoutInflater inflater;
    private final Resources resources;
    private final ImageWorker imageLoader;
    /**
     * Stays unset until reloadQueue assigns it, so reloadQueue must run before the list asks for
     * its item count.
     */
    private List<Song> songs;

    private AudioPlaybackService playbackService;
    private PlayQueue playbackQueue;

    /**
     * Unlike the song list, holders of every view type are recorded here.
     */
    private List<UpNextViewHolder> viewHolders;

    private ImageView nowPlayingView;
    private Common common;

    private final OnStartDragListener dragStartListener;

    public UpNextAdapter(Context context, ImageWorker imageLoader, OnStartDragListener dragStartListener) {
        this.context = context;
        common = (Common)Common.getAppContext();
        playbackService = common.getPlaybackService();
        playbackQueue = common.getPlayQueue();
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
        this.imageLoader = imageLoader;
        this.dragStartListener = dragStartListener;

        viewHolders = new ArrayList<UpNextViewHolder>();
    }

    private void setPlayingIndicator(UpNextViewHolder holder, boolean show) {
        if (show) {
            holder.durationView.setVisibility(View.INVISIBLE);
            if (playbackService.isPlaying()) {
                holder.nowPlayingView.setSelected(true);

                Drawable frame = holder.nowPlayingView.getBackground().getCurrent();
                if (frame instanceof AnimationDrawable) {

                    ((AnimationDrawable) frame).start();
                }
            }
            else {
                holder.nowPlayingView.setSelected(false);
            }
            holder.nowPlayingView.setVisibility(View.VISIBLE);

        }
        else {
            holder.durationView.setVisibility(View.VISIBLE);
            holder.nowPlayingView.setSelected(false);
            holder.nowPlayingView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public UpNextViewHolder createUpNextViewHolder(ViewGroup viewGroup, int viewType) {
        View upNextView;
        if (viewType == -1) {
            upNextView = inflater.inflate(R.layout.listview_miniplayer_dummy_white_bg, viewGroup, false);
        }
        else if (viewType == 1) {
            upNextView = inflater.inflate(R.layout.listview_alltracks_shuffleall, viewGroup, false);
        }
        else {
            upNextView = inflater.inflate(R.layout.listview_up_next, viewGroup, false);
        }

        UpNextViewHolder upNextViewHolder = new UpNextViewHolder(upNextView, this);
        viewHolders.add(upNextViewHolder);

        return upNextViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSongView((UpNextViewHolder) holder, position);
    }

    @Override
    public void onItemClick(View view, int position) {
        Song selectedSong = songs.get(position);
        if (selectedSong != null) {
            // Unlike the song list, there is no header offset: a tap at position 2 sets queue
            // position 2.
            playbackQueue.setPosition(position);
            playbackService.stop();
            playbackService.setDataSource(selectedSong.getId(), selectedSong.getDuration());
            playbackService.play();
        }
    }

    /**
     * The holder is final so the touch listener created below can reach it.
     */
    public void bindSongView(final UpNextViewHolder holder, int position) {
        Song song = songs.get(position);
        long currentTrackId = playbackService.getTrackId();
        // Shuffle and spacer rows are skipped, so they get no bound data and no drag handle
        // listener.
        if (song != null && song.getId() != -1) {
            holder.songId = song.getId();

            imageLoader.setLoadingImageResource(R.drawable.ic_music_default_album_art_small);
            imageLoader.loadImage(song.getAlbumId(), song.getId(), holder.thumbView);

            holder.titleView.setText(MiscUtils.getTrackTitleOrDefault(song.getTitle()));
            holder.artistView.setText(MiscUtils.getArtistOrDefault(song.getArtist()));
            holder.durationView.setText(MiscUtils.formatTime(song.getDuration()));

            if (currentTrackId == holder.songId) {
                setPlayingIndicator(holder, true);
                nowPlayingView = holder.nowPlayingView;
                if (!playbackService.isPlaying()) {
                    stopPlayingAnimation();
                }
            }
            else {
                setPlayingIndicator(holder, false);
            }

            // touching the drag handle starts a drag right away
            holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // ACTION_MASK strips pointer-index bits, so ACTION_DOWN matches for any
                    // pointer. Returning true consumes every touch on the handle, so it does not
                    // reach the row's click handling.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            dragStartListener.onStartDrag(holder);
                            break;
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return songs.get(position) == null ? 1 : (songs.get(position).getId() == -1) ? -1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createUpNextViewHolder(viewGroup, viewType);
    }

    /**
     * While no queue was obtained, the list is not replaced, though a redraw is still requested.
     */
    public void reloadQueue() {
        if (playbackQueue != null) {
            this.songs = playbackQueue.getQueue();
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        int currentPlaying = playbackQueue.getPosition();
        if (fromPosition == currentPlaying) {
            playbackQueue.setPosition(toPosition);
        }
        else if (toPosition == currentPlaying) {
            playbackQueue.setPosition(fromPosition);
        }

        // Collections.swap exchanges only the two entries, so each drag step is handled as one
        // swap between neighbouring rows.
        Collections.swap(songs, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

        // Saves the list from playbackQueue.getQueue(), not this adapter's own songs field.
        common.savePlayQueue(playbackQueue.getQueue());

        return true;
    }

    public void refreshNowPlaying() {
        if (playbackService != null) {
            long currentTrackId = playbackService.getTrackId();
            for (UpNextViewHolder holder : viewHolders) {
                if (holder.songId == currentTrackId) {
                    setPlayingIndicator(holder, true);
                    nowPlayingView = holder.nowPlayingView;
                } else {
                    setPlayingIndicator(holder, false);
                }
            }
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // If the playing row itself is removed, the position is kept, so it now points at the
        // following song. Example: playing at 4 with row 1 removed gives 3.
        songs.remove(position);
        // With a row above the playing one gone, the queue position follows the playing song.
        if (position < playbackQueue.getPosition()) {
            playbackQueue.setPosition(playbackQueue.getPosition() - 1);
        }
        notifyItemRemoved(position);

        // Saved as onItemMove saves it.
        common.savePlayQueue(playbackQueue.getQueue());
    }

    public void startPlayingAnimation() {
        if (nowPlayingView != null) {
            nowPlayingView.setSelected(true);

            Drawable frame = nowPlayingView.getBackground().getCurrent();
            if (frame instanceof AnimationDrawable) {

                ((AnimationDrawable) frame).start();
            }
        }
    }

    public void stopPlayingAnimation() {
        if (nowPlayingView != null) {
            nowPlayingView.setSelected(false);
        }
    }

    /**
     * Adds a drag handle to the song row. While an item is being dragged, the row and its handle
     * show the pressed state.
     */
    public static class UpNextViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, ItemTouchHelperViewHolder {
        long songId;
        TextView titleView;
        TextView artistView;
        ImageView thumbView;
        ImageView nowPlayingView;
        TextView durationView;
        ImageView dragHandle;
        OnItemClickListener listener;
        public UpNextViewHolder(View view, OnItemClickListener listener) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.song_title);
            artistView = (TextView) view.findViewById(R.id.song_artist);
            thumbView = (ImageView) view.findViewById(R.id.song_album_thumb);
            nowPlayingView = (ImageView) view.findViewById(R.id.now_playing_indication);
            durationView = (TextView) view.findViewById(R.id.song_duration);
            dragHandle = (ImageView) view.findViewById(R.id.ic_draggable);
            view.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }

        /**
         * Marks the row and its handle as pressed while the item is picked up.
         */
        @Override
        public void onItemSelected() {
            itemView.setPressed(true);
            dragHandle.setPressed(true);
        }

        @Override
        public void onItemClear() {
            itemView.setPressed(false);
            dragHandle.setPressed(false);
        }
    }
}

/*
 * Lists tracks with title and duration and ends with one placeholder entry with id -1. The row of
 * the track the playback service reports as current is marked with a now-playing indicator. Every
 * real-row holder is kept in viewHolders, and each holder remembers the id of the last track bound
 * to it. refreshPlayingState can therefore re-mark every created row without going through
 * positions. nowPlayingView holds the indicator of the current track's row, which
 * startNowPlayingAnimation and clearNowPlaying act on. A tap updates the play queue and restarts
 * playback on the tapped song.
 */
package com.fennolor.apps.musicplay.adapters;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.musicplay.listeners.OnItemClickListener;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData.Song;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.xfiplayer.R;

import java.util.ArrayList;
import java.util.List;

public class TrackAdapter extends RecyclerView.Adapter implements OnItemClickListener {
    private final String tag = "AlbumTracksAdapter";
    private final Context context;
    private final LayoutInflater inflater;
    private final List<Song> tracks;
    private Common common;
    private AudioPlaybackService playbackService;
    private PlayQueue playQueue;
    private ImageView nowPlayingView;
    /**
     * Holds every type-0 holder created so far. Holders are added in onCreateViewHolder and never
     * removed here, so refreshPlayingState also reaches rows that have been recycled.
     */
    private List<TrackViewHolder> viewHolders;

    public TrackAdapter(Context context) {
        this.context = context;
        this.common = (Common) Common.getAppContext();
        // The playback service and play queue are fetched once from the application object and
        // reused for every bind and click.
        this.playbackService = common.getPlaybackService();
        this.playQueue = common.getPlayQueue();
        this.inflater = LayoutInflater.from(context);
        this.tracks = new ArrayList<>();
        this.viewHolders = new ArrayList<>();
    }

    /**
     * Playing rows swap the duration for the indicator. Duration is set INVISIBLE, so the row
     * keeps its width, while a non-playing row sets the indicator GONE.
     */
    private void setRowPlaying(TrackViewHolder vh, boolean playing) {
        if(playing) {
            vh.durationView.setVisibility(View.INVISIBLE);
            if(playbackService.isPlaying()) {
                // Selecting before getCurrent makes a state-based background return its
                // selected-state drawable, which is started if it is an AnimationDrawable. While
                // playback is paused, the indicator stays visible but unselected.
                vh.nowPlayingIndicator.setSelected(true);
                Drawable d = vh.nowPlayingIndicator.getBackground().getCurrent();
                if (d instanceof AnimationDrawable)
                    ((AnimationDrawable)d).start();
            }
            else
                vh.nowPlayingIndicator.setSelected(false);
            vh.nowPlayingIndicator.setVisibility(View.VISIBLE);
        }
        else {
            vh.durationView.setVisibility(View.VISIBLE);
            vh.nowPlayingIndicator.setSelected(false);
            vh.nowPlayingIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = null;

        if(viewType == -1)
            v = inflater.inflate(R.layout.listview_miniplayer_dummy_grey_bg, viewGroup, false);
        else
            v = inflater.inflate(R.layout.listview_albumtracks, viewGroup, false);

        TrackViewHolder vh = new TrackViewHolder(v, this);
        // Only real rows are tracked, because placeholder holders never carry a track id.
        if(viewType == 0)
            viewHolders.add(vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTrack((TrackViewHolder) holder, position);
    }

    @Override
    public void onItemClick(View v, int position) {
        // The placeholder (id -1) plays nothing.
        if(tracks.get(position).getId() == -1L)
            return;
        //Send information to the play queue.
        if(playQueue != null) {
            // The queue is pointed at the tapped position before playback is switched.
            playQueue.setPosition(position);
            playQueue.setPlayMode(2);
        }
        //Send information to AudioPlaybackService and initiate playback.
        Song s = tracks.get(position);
        // Playback is stopped, switched to the tapped song's id and duration, then started.
        playbackService.stop();
        playbackService.setDataSource(s.getId(), s.getDuration());
        playbackService.play();
    }

    public void bindTrack(TrackViewHolder vh, int position) {

        // The current track id is read before the placeholder check, so it is also read for
        // placeholder rows.
        long currTrackId = playbackService.getTrackId();
        Song s = tracks.get(position);
        if(s == null || s.getId() == -1L)
            return;

        // The id is stored on the holder so refreshPlayingState can compare rows without knowing
        // their positions.
        vh.trackId = s.getId();
        vh.titleView.setText(MiscUtils.getTrackTitleOrDefault(s.getTitle()));
        // The time shown in the row is formatted from getDuration().
        long duration = s.getDuration();
        vh.durationView.setText(MiscUtils.formatTime(duration));


        // A matching row becomes the nowPlayingView. If the service is not playing,
        // clearNowPlaying leaves that indicator shown but unselected.
        if(currTrackId == vh.trackId) {
            setRowPlaying(vh, true);
            nowPlayingView = vh.nowPlayingIndicator;
            if(!playbackService.isPlaying())
                clearNowPlaying();
        }
        else {
            setRowPlaying(vh, false);
        }
    }

    public void setTracks(List<Song> tracks) {
        this.tracks.clear();

        if(tracks != null && !tracks.isEmpty()) {
            this.tracks.addAll(tracks);
            this.tracks.add(new Song(-1, null, null, -1, -1, -1));
        }
        // The adapter is notified even when the list ends up empty, so the old rows are removed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Maps null to 1, the id -1 placeholder to -1 and real tracks to 0.
        return tracks.get(position) == null ? 1 : (tracks.get(position).getId() == -1L ? -1 : 0);
    }

    public static class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView durationView;
        ImageButton moreButton;
        long trackId;
        ImageView nowPlayingIndicator;
        OnItemClickListener listener;

        public TrackViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.albumtab_track_title);
            durationView = (TextView) itemView.findViewById(R.id.albumtab_track_duration);
            moreButton = (ImageButton) itemView.findViewById(R.id.albumtab_track_more);
            nowPlayingIndicator = (ImageView) itemView.findViewById(R.id.now_playing_indication);
            itemView.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }

    /**
     * Re-marks every tracked holder against the service's current track id. For example, with
     * current id 42, the holder whose stored trackId is 42 is marked playing and becomes
     * nowPlayingView, and every other holder is reset.
     */
    public void refreshPlayingState() {
        if (playbackService != null) {
            long currTrackId = playbackService.getTrackId();
            for (TrackViewHolder vh : viewHolders) {
                if (vh.trackId == currTrackId) {
                    setRowPlaying(vh, true);
                    nowPlayingView = vh.nowPlayingIndicator;
                } else {
                    setRowPlaying(vh, false);
                }
            }
        }
    }

    public void startNowPlayingAnimation() {
        // Does nothing until a bind or refresh has found a matching row.
        if(nowPlayingView != null) {
            nowPlayingView.setSelected(true);
            Drawable d = nowPlayingView.getBackground().getCurrent();
            if (d instanceof AnimationDrawable)
                ((AnimationDrawable) d).start();
        }
    }

    /**
     * Only deselects the recorded indicator; the row's visibility and nowPlayingView are left as
     * they are.
     */
    public void clearNowPlaying() {
        if(nowPlayingView != null)
            nowPlayingView.setSelected(false);
    }

}

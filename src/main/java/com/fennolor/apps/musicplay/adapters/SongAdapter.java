/*
 * Drives a song list where one shuffle-all row comes before the tracks and a spacer row comes
 * after them. Each tap starts playback through the shared playback service and queue. setSongs
 * builds the padded list. getItemViewType sorts each entry into one of three layouts, and
 * bindSongView fills only the real song rows. The adapter keeps the holders of real song rows and
 * the indicator view of the playing row. refreshNowPlaying, startPlayingAnimation and
 * stopPlayingAnimation use these to update the now-playing marker without rebinding.
 */
package com.fennolor.apps.musicplay.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.musicplay.listeners.OnItemClickListener;
import com.fennolor.apps.musicplay.imageloader.ImageWorker;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.services.MusicData.Song;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.xfiplayer.R;

import java.util.ArrayList;
import java.util.List;

public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnItemClickListener {

    private final String tag = "SongAdapter";

    /**
     * The playback service and queue are read once from the application object here, so later
     * changes there are not seen by this adapter.
     */
    private final Context context;
    private final LayoutInflater inflater;
    private final Resources resources;
    private final ImageWorker imageLoader;
    private final List<Song> songs;

    private AudioPlaybackService playbackService;
    private PlayQueue playbackQueue;

    /**
     * Holds only holders created for real song rows (view type 0), so refreshNowPlaying never
     * touches the shuffle or spacer rows, whose songId stays 0.
     */
    private List<SongViewHolder> viewHolders;

    /**
     * Indicator of the row last bound or refreshed as playing; start and stop of the animation act
     * on this view alone.
     */
    private ImageView nowPlayingView;
    private Common common;

    public SongAdapter(Context context, ImageWorker imageLoader) {
        this.context = context;
        common = (Common)Common.getAppContext();
        playbackService = common.getPlaybackService();
        playbackQueue = common.getPlayQueue();
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
        this.imageLoader = imageLoader;
        songs = new ArrayList<Song>();

        viewHolders = new ArrayList<SongViewHolder>();
    }

    /**
     * When shown, the duration becomes INVISIBLE rather than GONE, so it keeps its space and the
     * row does not shift. The indicator's selected state follows isPlaying: a paused track still
     * shows the indicator, but unselected.
     */
    private void setPlayingIndicator(SongViewHolder holder, boolean show) {
        if (show) {
            holder.durationView.setVisibility(View.INVISIBLE);
            if (playbackService.isPlaying()) {
                holder.nowPlayingView.setSelected(true);

                // getCurrent returns the drawable for the view's present state, so the frame
                // animation is started only when selection switched the background to one.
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

    /**
     * Type -1 gets the spacer layout, 1 the shuffle-all layout, and anything else the normal track
     * layout. Only type 0 holders are registered for now-playing refreshes.
     */
    public SongViewHolder createSongViewHolder(ViewGroup viewGroup, int viewType) {
        View songView;
        if (viewType == -1) {
            songView = inflater.inflate(R.layout.listview_miniplayer_dummy_white_bg, viewGroup, false);
        }
        else if (viewType == 1) {
            songView = inflater.inflate(R.layout.listview_alltracks_shuffleall, viewGroup, false);
        }
        else {
            songView = inflater.inflate(R.layout.listview_alltracks, viewGroup, false);
        }
        SongViewHolder songViewHolder = new SongViewHolder(songView, this);
        if (viewType == 0) {
            viewHolders.add(songViewHolder);
        }
        return songViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSongView((SongViewHolder) holder, position);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Adapter positions are one past queue indices because of the leading shuffle row: a tap
        // at position 3 sets queue position 2.
        Song selectedSong = songs.get(position);
        // The trailing spacer (id -1) plays nothing.
        if (selectedSong != null && selectedSong.getId() != -1) {
            if (playbackQueue != null) {
                playbackQueue.setPosition(position - 1);
                playbackQueue.setPlayMode(1);
            }
            // Playback is stopped before the new data source is set, and only then restarted.
            playbackService.stop();
            playbackService.setDataSource(selectedSong.getId(), selectedSong.getDuration());
            playbackService.play();
        }
        else if (selectedSong == null && playbackQueue != null) {
            // the null entry is the "shuffle all" row
            if (playbackQueue != null) {
                playbackQueue.setPosition(0);
                playbackQueue.setPlayMode(1);
                playbackQueue.setPosition(MiscUtils.randomInt(playbackQueue.getQueue().size()));
                playbackService.setShuffleMode(true);
            }

            Song song = playbackQueue.getQueue().get(0);
            playbackQueue.setPosition(0);
            playbackService.stop();
            playbackService.setDataSource(song.getId(), song.getDuration());
            playbackService.play();
        }
    }

    /**
     * Shuffle and spacer rows are left as inflated. A real row gets its art, its text with
     * fallbacks for missing title or artist, and its formatted duration.
     */
    public void bindSongView(SongViewHolder holder, int position) {
        long currentTrackId = playbackService.getTrackId();
        Song song = songs.get(position);
        if (song != null && song.getId() != -1) {
            holder.songId = song.getId();

            imageLoader.setLoadingImageResource(R.drawable.ic_music_default_album_art_small);
            imageLoader.loadImage(song.getAlbumId(), song.getId(), holder.thumbView);

            holder.titleView.setText(MiscUtils.getTrackTitleOrDefault(song.getTitle()));
            holder.artistView.setText(MiscUtils.getArtistOrDefault(song.getArtist()));
            holder.durationView.setText(MiscUtils.formatTime(song.getDuration()));

            // A match with the service's current track makes this holder's indicator the one that
            // startPlayingAnimation and stopPlayingAnimation later act on.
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
        }
    }

    /**
     * The list is padded only when input is non-empty, so null or an empty list gives zero rows.
     * Three songs give five rows: shuffle, the three songs, then the spacer.
     */
    public void setSongs(List<Song> songs) {
        this.songs.clear();
        if (songs != null && !songs.isEmpty()) {
            // leading null is the "shuffle all" row, trailing id -1 entry is the spacer row
            this.songs.add(null);
            this.songs.addAll(songs);
            this.songs.add(new MusicData.Song(-1, null, null, -1, -1, -1));
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // null maps to 1 (shuffle row), id -1 maps to -1 (spacer), and every other entry maps to
        // 0.
        return songs.get(position) == null ? 1 : (songs.get(position).getId() == -1) ? -1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createSongViewHolder(viewGroup, viewType);
    }

    /**
     * Does nothing while no playback service was obtained. Otherwise it toggles the indicator on
     * every tracked holder by comparing its songId with the current track.
     */
    public void refreshNowPlaying() {
        if (playbackService != null) {
            long currentTrackId = playbackService.getTrackId();
            for (SongViewHolder holder : viewHolders) {
                if (holder.songId == currentTrackId) {
                    setPlayingIndicator(holder, true);
                    nowPlayingView = holder.nowPlayingView;
                } else {
                    setPlayingIndicator(holder, false);
                }
            }
        }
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

    /**
     * Only clears the selected state, so the indicator stays visible while its background returns
     * to the unselected drawable.
     */
    public void stopPlayingAnimation() {
        if (nowPlayingView != null) {
            nowPlayingView.setSelected(false);
        }
    }

    /**
     * The listener is the adapter, which receives the holder's current adapter position on each
     * click.
     */
    public static class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        long songId;
        TextView titleView;
        TextView artistView;
        ImageView thumbView;
        ImageView nowPlayingView;
        TextView durationView;
        OnItemClickListener listener;
        public SongViewHolder(View view, OnItemClickListener listener) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.song_title);
            artistView = (TextView) view.findViewById(R.id.song_artist);
            thumbView = (ImageView) view.findViewById(R.id.song_album_thumb);
            nowPlayingView = (ImageView) view.findViewById(R.id.now_playing_indication);
            durationView = (TextView) view.findViewById(R.id.song_duration);
            view.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}

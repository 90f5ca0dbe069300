/*
 * Shows artists as list rows with art and plural-aware album and track counts, ending in exactly
 * one placeholder entry with id -1. setArtists replaces the data and adds that placeholder only
 * when the new list is non-empty. getItemViewType gives the placeholder its own layout, and both
 * binding and clicks skip it. A tap on a real row sends the artist's id, name, counts and first
 * album and track ids to TopDetailViewActivity. Art for each row is looked up through the artist's
 * first album and first track.
 */
package com.fennolor.apps.musicplay.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.musicplay.activities.TopDetailViewActivity;
import com.fennolor.apps.musicplay.listeners.OnItemClickListener;
import com.fennolor.apps.musicplay.imageloader.ImageWorker;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData.Artist;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.xfiplayer.R;

import java.util.ArrayList;
import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter implements OnItemClickListener {
    private final String tag = "ArtistAdapter";
    private final Context context;
    private final LayoutInflater inflater;
    private final List<Artist> artists;
    private final ImageWorker imageLoader;
    private final Resources resources;
    private Common common;
    private AudioPlaybackService playbackService;
    private PlayQueue playQueue;

    public ArtistAdapter(Context context, ImageWorker imageLoader) {
        this.context = context;
        this.common = (Common) Common.getAppContext();
        this.playbackService = common.getPlaybackService();
        this.playQueue = common.getPlayQueue();
        this.inflater = LayoutInflater.from(context);
        // Resources are looked up once here, for the plural strings used in bindArtist.
        this.resources = this.context.getResources();
        this.imageLoader = imageLoader;
        this.artists = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    @Override
    public ArtistViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = null;

        // Type -1 gets the white placeholder row; types 0 and 1 both get the artist row.
        if(viewType == -1)
            v = inflater.inflate(R.layout.listview_miniplayer_dummy_white_bg, viewGroup, false);
        else
             v = inflater.inflate(R.layout.listview_allartists, viewGroup, false);
        return new ArtistViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindArtist((ArtistViewHolder) holder, position);
    }

    @Override
    public void onItemClick(View v, int position) {

        Intent launchingIntent = new Intent(context, TopDetailViewActivity.class);
        // The entry is read from the current list at the position the holder reported.
        Artist artist = artists.get(position);
        // A placeholder (id -1) opens nothing.
        if(artist.getId() == -1L)
            return;

        // Opens the artist-tab album list for the tapped artist.
        launchingIntent.putExtra("TopDetailViewActivity.VIEW_TYPE", TopDetailViewActivity.TabType.ARTISTTAB_ALBUMS);
        launchingIntent.putExtra("TopDetailViewActivity.ARTISTTAB_ARTIST_ID", artist.getId());
        launchingIntent.putExtra("TopDetailViewActivity.ARTISTTAB_ARTIST_NAME", artist.getName());
        launchingIntent.putExtra("TopDetailViewActivity.ARTISTTAB_NOOFALBUMS", artist.getAlbumCount());
        launchingIntent.putExtra("TopDetailViewActivity.ARTISTTAB_NOOFTRACKS", artist.getSongCount());
        // getFirstAlbumId() and getFirstTrackId() go under the first-album and first-track keys, the
        // same pair bindArtist passes to loadImage.
        launchingIntent.putExtra("TopDetailViewActivity.ARTISTTAB_FIRSTALBUMID", artist.getFirstAlbumId());
        launchingIntent.putExtra("TopDetailViewActivity.ARTISTTAB_FIRSTTRACKID", artist.getFirstTrackId());
        context.startActivity(launchingIntent);
    }

    public void bindArtist(ArtistViewHolder holder, int position) {
        Artist artist = artists.get(position);

        // Placeholder and null rows return before any view is touched.
        if(artist == null || artist.getId() == -1L)
            return;

        imageLoader.setLoadingImageResource(R.drawable.ic_music_default_album_art_small);
        // Art is requested by getFirstAlbumId() and getFirstTrackId(), not by the artist id.
        imageLoader.loadImage(artist.getFirstAlbumId(), artist.getFirstTrackId(), holder.artView);

        holder.nameView.setText(MiscUtils.getArtistOrDefault(artist.getName()));
        // getQuantityString picks the plural form from the first count and formats the same count
        // into it. For example, an album count of 1 selects the resource's form for one and shows
        // 1.
        String noAlbums = resources.getQuantityString(R.plurals.no_of_albums, artist.getAlbumCount(),
                artist.getAlbumCount());
        holder.albumCountView.setText(noAlbums);
        // Track counts go through the same plural lookup, using getSongCount.
        String noTracks = resources.getQuantityString(R.plurals.no_of_tracks, artist.getSongCount(),
                artist.getSongCount());
        holder.trackCountView.setText(noTracks);
    }

    public static class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        ImageView artView;
        TextView albumCountView;
        TextView trackCountView;
        OnItemClickListener listener;

        public ArtistViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.artist_name);
            artView = (ImageView) itemView.findViewById(R.id.album_art_thumb);
            albumCountView = (TextView) itemView.findViewById(R.id.no_of_albums);
            trackCountView = (TextView) itemView.findViewById(R.id.no_of_tracks);
            // The holder listens for row taps and passes them to the adapter with its current
            // position.
            itemView.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }

    public void setArtists(List<Artist> artists) {
        // Clearing first means null or empty input ends with zero rows and no placeholder.
        this.artists.clear();

        if(artists != null && !artists.isEmpty()) {
            this.artists.addAll(artists);
            // A single placeholder is added here, unlike the album adapters, which add a
            // configurable number.
            this.artists.add(new Artist(-1L, null, -1, -1, -1L, -1L));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Maps null to 1, id -1 to -1 and real artists to 0.
        return artists.get(position) == null ? 1 : (artists.get(position).getId() == -1L ? -1 : 0);
    }

}

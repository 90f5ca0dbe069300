/*
 * Shows albums in a RecyclerView as cards, followed by dummyCount placeholder entries with id -1.
 * The placeholders get their own layout and are neither bound nor clickable. setAlbums replaces
 * the whole list and notifies the view. getItemViewType then tells onCreateViewHolder which layout
 * to inflate for each entry. Every holder sends row clicks back to this adapter with its adapter
 * position, and onItemClick opens TopDetailViewActivity with the album's fields as extras. Album
 * art comes from the ImageWorker passed in.
 */
package com.fennolor.apps.musicplay.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.apps.musicplay.activities.TopDetailViewActivity;
import com.fennolor.apps.musicplay.listeners.OnItemClickListener;
import com.fennolor.apps.musicplay.imageloader.ImageWorker;
import com.fennolor.apps.musicplay.services.MusicData.Album;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.musicplay.widgets.SquareImageView;
import com.fennolor.apps.xfiplayer.R;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter implements OnItemClickListener {
    private final String tag = "AlbumAdapter";
    private final Context context;
    private final LayoutInflater inflater;
    private final ImageWorker imageLoader;
    private final List<Album> albums;
    /**
     * Number of placeholders added after the real albums. For example, 3 albums with dummyCount 2
     * give getItemCount 5, and positions 3 and 4 are type -1.
     */
    private final int dummyCount;

    public AlbumAdapter(Context context, ImageWorker imageLoader, int dummyCount) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        this.dummyCount = dummyCount;
        this.albums = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = null;

        // Type -1 gets the placeholder layout; types 0 and 1 both get the album card.
        if(viewType == -1)
             v = inflater.inflate(R.layout.cardview_miniplayer_dummy, viewGroup, false);
        else
            v = inflater.inflate(R.layout.cardview_allalbums, viewGroup, false);
        // The adapter itself is the click target each holder calls back into.
        return new AlbumViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAlbum((AlbumViewHolder) holder, position);
    }

    @Override
    public void onItemClick(View v, int position) {
        Intent launchingIntent = new Intent(context, TopDetailViewActivity.class);
        Album album = albums.get(position);
        // A placeholder (id -1) opens nothing.
        if(album.getId() == -1L)
            return;
        // The album's id, title, artist, track count and first track id are handed over as
        // string-keyed extras.
        launchingIntent.putExtra("TopDetailViewActivity.VIEW_TYPE", TopDetailViewActivity.TabType.ALBUMTAB_TRACKS);
        launchingIntent.putExtra("TopDetailViewActivity.ALBUM_ID", album.getId());
        launchingIntent.putExtra("TopDetailViewActivity.ALBUM_TITLE", album.getTitle());
        launchingIntent.putExtra("TopDetailViewActivity.ALBUM_ARTIST", album.getArtist());
        launchingIntent.putExtra("TopDetailViewActivity.ALBUM_NOTRACKS", album.getTrackCount());
        // Sends getFirstTrackId() under this key, the same value bindAlbum passes as loadImage's
        // second argument.
        launchingIntent.putExtra("TopDetailViewActivity.ALBUM_FIRSTTRACKID", album.getFirstTrackId());
        context.startActivity(launchingIntent);
    }

    public void bindAlbum(AlbumViewHolder holder, int position) {
        Album album = albums.get(position);

        // Placeholder rows return before any binding, so they show their inflated layout
        // unchanged.
        if(album == null || album.getId() == -1L)
            return;

        // Set before loadImage so the default art shows while the real image loads.
        imageLoader.setLoadingImageResource(R.drawable.ic_music_default_album_art_small);
        imageLoader.loadImage(album.getId(), album.getFirstTrackId(), holder.artView);

        holder.titleView.setText(MiscUtils.getAlbumTitleOrDefault(album.getTitle()));
        holder.descView.setText(MiscUtils.getArtistOrDefault(album.getArtist()));
    }

    public void setAlbums(List<Album> albums) {
        // Clearing first means null or empty input leaves no rows at all, placeholders included.
        this.albums.clear();

        if(albums != null && !albums.isEmpty()) {
            this.albums.addAll(albums);
            for(int i = 0; i < dummyCount; i++)
                this.albums.add(new Album(-1L, null, null,
                        null, -1, -1L));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Maps null to 1, id -1 to -1 and any other album to 0; onCreateViewHolder relies on these
        // values.
        return albums.get(position) == null ? 1 : (albums.get(position).getId() == -1L ? -1 : 0);
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView descView;
        SquareImageView artView;
        OnItemClickListener listener;

        public AlbumViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_album_title);
            descView = (TextView) itemView.findViewById(R.id.item_album_desc);
            artView = (SquareImageView) itemView.findViewById(R.id.item_albumart);

            itemView.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // Uses the holder's current adapter position, not the one from binding, so the click
            // matches the list as it stands now.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}

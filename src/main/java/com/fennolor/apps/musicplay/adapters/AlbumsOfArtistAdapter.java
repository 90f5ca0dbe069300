/*
 * Shows one artist's albums as cards with a grey background, followed by dummyCount placeholder
 * entries with id -1. The placeholders use a separate layout and are neither bound nor clickable.
 * The adapter is built for a single artistId, which goes with every click alongside the tapped
 * album. Each click counts that artist's tracks on the album before opening TopDetailViewActivity.
 * setAlbums replaces the data, and getItemViewType chooses the layout each row gets in
 * onCreateViewHolder.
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
import com.fennolor.apps.musicplay.utils.MediaQueries;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.musicplay.widgets.SquareImageView;
import com.fennolor.apps.xfiplayer.R;

import java.util.ArrayList;
import java.util.List;

public class AlbumsOfArtistAdapter extends RecyclerView.Adapter implements OnItemClickListener {
    private final String tag = "AlbumAdapter";
    private final Context context;
    private final LayoutInflater inflater;
    private final ImageWorker imageLoader;
    private final List<Album> albums;
    /**
     * Placeholders added after the real albums. For example, 4 albums with dummyCount 1 give 5
     * rows, and the last row is type -1.
     */
    private final int dummyCount;
    /**
     * Fixed for the adapter's lifetime; it scopes the track count and the detail screen to this
     * artist.
     */
    private final long artistId;

    public AlbumsOfArtistAdapter(Context context, ImageWorker imageLoader, int dummyCount, long artistId) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        this.dummyCount = dummyCount;
        this.artistId = artistId;
        this.albums = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public ArtistAlbumViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = null;

        // Type -1 inflates the placeholder layout, and every other type uses the grey-background
        // album card.
        if(viewType == -1)
            v = inflater.inflate(R.layout.cardview_miniplayer_dummy, viewGroup, false);
        else
            v = inflater.inflate(R.layout.cardview_allalbums_grey_bg, viewGroup, false);
        return new ArtistAlbumViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAlbum((ArtistAlbumViewHolder) holder, position);
    }

    @Override
    public void onItemClick(View v, int position) {
        Intent launchingIntent = new Intent(context, TopDetailViewActivity.class);
        // Tapping a placeholder returns before any extras are added or an activity starts.
        Album album = albums.get(position);
        // A placeholder (id -1) opens nothing.
        if(album.getId() == -1L)
            return;
        // Opens the artist-tab album detail, keyed by both the artist id and the album id.
        launchingIntent.putExtra("TopDetailViewActivity.VIEW_TYPE", TopDetailViewActivity.TabType.ARTISTTAB_ALBUM_TRACKS);
        launchingIntent.putExtra("TopDetailViewActivity.ARTISTTAB_ARTIST_ID", artistId);
        launchingIntent.putExtra("TopDetailViewActivity.ARTISTTAB_ARTIST_ALBUM_ID", album.getId());
        launchingIntent.putExtra("TopDetailViewActivity.ARTISTTAB_ARTIST_ALBUM_TITLE", album.getTitle());
        launchingIntent.putExtra("TopDetailViewActivity.ARTISTTAB_ARTIST_ALBUM_ARTIST", album.getArtist());
        // The track count is worked out on each click from the album id and artist id. This limits
        // it to this artist's tracks on the album, not the album's full count.
        int trackCount = MediaQueries.countTracksByAlbumAndArtist(context, album.getId(), artistId);
        launchingIntent.putExtra("TopDetailViewActivity.ARTISTTAB_ARTIST_ALBUM_NOOFTRACKS", trackCount);
        // Sends getFirstTrackId() under this key, the same value bindAlbum passes as loadImage's
        // second argument.
        launchingIntent.putExtra("TopDetailViewActivity.ARTISTTAB_ARTIST_ALBUM_FIRSTTRACKID", album.getFirstTrackId());
        context.startActivity(launchingIntent);
    }

    public void bindAlbum(ArtistAlbumViewHolder holder, int position) {
        Album album = albums.get(position);

        // Null entries and id -1 placeholders skip binding and keep their inflated layout.
        if(album == null || album.getId() == -1L)
            return;

        // The default small art is set before the load so it shows until the real image arrives.
        imageLoader.setLoadingImageResource(R.drawable.ic_music_default_album_art_small);
        imageLoader.loadImage(album.getId(), album.getFirstTrackId(), holder.artView);

        holder.titleView.setText(MiscUtils.getAlbumTitleOrDefault(album.getTitle()));
        holder.descView.setText(MiscUtils.getArtistOrDefault(album.getArtist()));
    }

    public void setAlbums(List<Album> albums) {
        this.albums.clear();

        // Placeholders are added only after a non-empty list; null or empty input leaves the
        // adapter with no rows.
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
        // Maps null to 1, id -1 to -1 and real albums to 0, which onCreateViewHolder uses to pick
        // a layout.
        return albums.get(position) == null ? 1 : (albums.get(position).getId() == -1L ? -1 : 0);
    }

    public static class ArtistAlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView descView;
        SquareImageView artView;
        OnItemClickListener listener;

        public ArtistAlbumViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_album_title);
            descView = (TextView) itemView.findViewById(R.id.item_album_desc);
            artView = (SquareImageView) itemView.findViewById(R.id.item_albumart);

            itemView.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // Reports the holder's current adapter position to the adapter's onItemClick.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}

/*
 * Lists the artists within one genre, each row with an album-art thumbnail and pluralized album
 * and track counts, and opens that artist's albums for the same genre on tap. The genre id is
 * fixed in the constructor and sent with every click, so one adapter instance serves a single
 * genre. setArtists appends a single id -1 spacer. getItemViewType maps the spacer to view type
 * -1, createHolder gives it a spacer layout, and bindItem and onItemClick skip it. Thumbnails come
 * from the ImageWorker passed in, keyed by each artist's first album id and first track id.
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
import com.fennolor.apps.musicplay.imageloader.ImageWorker;
import com.fennolor.apps.musicplay.listeners.OnItemClickListener;
import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.xfiplayer.R;

import java.util.ArrayList;
import java.util.List;

public class GenreArtistAdapter extends RecyclerView.Adapter implements OnItemClickListener {

    private final String tag = "GenreArtistAdapter";
    private final Context context;
    private final LayoutInflater inflater;
    private final Resources resources;
    /**
     * Supplied by the caller. bindItem sets its loading placeholder and asks it to load each bound
     * thumbnail.
     */
    private final ImageWorker artLoader;
    private final List<MusicData.Artist> items;
    /**
     * Set once. onItemClick forwards it unchanged, so the next screen stays scoped to this genre.
     */
    private final long genreId;

    public GenreArtistAdapter(Context context, ImageWorker imageWorker, long genreId) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        resources = this.context.getResources();
        this.artLoader = imageWorker;
        this.genreId = genreId;
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ArtistViewHolder createHolder(ViewGroup parent, int viewType) {

        View view;
        // Only the spacer gets type -1. Artists and null entries both use the artist row layout.
        if (viewType == -1) {
            view = inflater.inflate(R.layout.listview_miniplayer_dummy_white_bg, parent, false);
        } else {
            view = inflater.inflate(R.layout.listview_allartists, parent, false);
        }
        return new ArtistViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ArtistViewHolder)holder, position);
    }

    /**
     * Opens the albums of the clicked artist within this genre. The values of getFirstAlbumId and
     * getFirstTrackId are sent under the FIRSTALBUMID and FIRSTTRACKID keys. They are the same
     * pair that bindItem passes to loadImage for this artist's thumbnail.
     */
    @Override
    public void onItemClick(View v, int position) {
        Intent intent = new Intent(context, TopDetailViewActivity.class);

        MusicData.Artist artist = items.get(position);
        // The spacer row (id -1) opens nothing.
        if (artist.getId() == -1) {
            return;
        }

        // This view type asks the target activity for the artist's albums within the genre. The
        // extras that follow carry the genre id plus the artist's id, name, counts and first album
        // and track ids.
        intent.putExtra("TopDetailViewActivity.VIEW_TYPE", TopDetailViewActivity.TabType.GENRETAB_ARTIST_ALBUMS);
        intent.putExtra("TopDetailViewActivity.GENRETAB_ARTIST_GENREID", genreId);
        intent.putExtra("TopDetailViewActivity.GENRETAB_ARTIST_ARTISTID", artist.getId());
        intent.putExtra("TopDetailViewActivity.GENRETAB_ARTIST_ARTISTNAME", artist.getName());
        intent.putExtra("TopDetailViewActivity.GENRETAB_ARTIST_NOOFALBUMS", artist.getAlbumCount());
        intent.putExtra("TopDetailViewActivity.GENRETAB_ARTIST_NOOFTRACKS", artist.getSongCount());
        intent.putExtra("TopDetailViewActivity.GENRETAB_ARTIST_FIRSTALBUMID", artist.getFirstAlbumId());
        intent.putExtra("TopDetailViewActivity.GENRETAB_ARTIST_FIRSTTRACKID", artist.getFirstTrackId());

        context.startActivity(intent);
    }

    public void bindItem(final ArtistViewHolder viewHolder, int position) {
        MusicData.Artist artist = items.get(position);

        // Null entries and the spacer keep their inflated views, with nothing bound.
        if (artist != null && artist.getId() != -1) {

            // The placeholder is set before loadImage, so the small default art is what the loader
            // is given for the loading state.
            artLoader.setLoadingImageResource(R.drawable.ic_music_default_album_art_small);
            artLoader.loadImage(artist.getFirstAlbumId(), artist.getFirstTrackId(), viewHolder.albumArtView);

            viewHolder.artistNameView.setText(MiscUtils.getArtistOrDefault(artist.getName()));

            // Each count both picks the plural form and is formatted into it. For example, 1 album
            // reads in the singular, and 3 tracks read in the plural with "3".
            String noOfAlbums = resources.getQuantityString(R.plurals.no_of_albums, artist.getAlbumCount(), artist.getAlbumCount());
            viewHolder.albumCountView.setText(noOfAlbums);
            String noOfTracks = resources.getQuantityString(R.plurals.no_of_tracks, artist.getSongCount(), artist.getSongCount());
            viewHolder.trackCountView.setText(noOfTracks);
        }
    }

    public void setArtists(List<MusicData.Artist> artists) {
        // Clearing first means a null or empty list yields zero rows and no spacer.
        items.clear();

        if(artists != null && !artists.isEmpty()) {
            items.addAll(artists);
            // The spacer is marked by its id of -1. Its null name and other -1 values are not
            // read, because bindItem and onItemClick stop at the id check.
            items.add(new MusicData.Artist(-1, null, -1, -1, -1, -1));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for a null entry, -1 for the id -1 spacer, and 0 for every other artist.
        return (items.get(position) == null) ? 1 :
                (items.get(position).getId() == -1 ?
                        -1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public static class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView artistNameView;
        ImageView albumArtView;
        TextView albumCountView;
        TextView trackCountView;
        OnItemClickListener listener;

        public ArtistViewHolder(View rootView, OnItemClickListener onItemClickListener) {
            super(rootView);

            artistNameView = (TextView) rootView.findViewById(R.id.artist_name);
            albumArtView = (ImageView) rootView.findViewById(R.id.album_art_thumb);
            albumCountView = (TextView) rootView.findViewById(R.id.no_of_albums);
            trackCountView = (TextView) rootView.findViewById(R.id.no_of_tracks);
            rootView.setOnClickListener(this);
            listener = onItemClickListener;
        }

        @Override
        public void onClick(View v) {
            // Clicks go back to the adapter with the position the holder has at that moment.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}

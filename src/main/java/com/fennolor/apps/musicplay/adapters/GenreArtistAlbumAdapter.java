/*
 * Shows the albums of one artist within one genre as cards, each with art, title and artist, and
 * opens the album's tracks on tap. The genre and artist ids are fixed in the constructor and
 * passed on with every click, alongside the album's own values. setAlbums appends dummyRowCount
 * spacer cards with id -1. getItemViewType maps these to view type -1, so createHolder inflates an
 * empty card for them, and bindItem and onItemClick skip them. Art is loaded through the caller's
 * ImageWorker.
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
import com.fennolor.apps.musicplay.imageloader.ImageWorker;
import com.fennolor.apps.musicplay.listeners.OnItemClickListener;
import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.musicplay.widgets.SquareImageView;
import com.fennolor.apps.xfiplayer.R;

import java.util.ArrayList;
import java.util.List;

public class GenreArtistAlbumAdapter extends RecyclerView.Adapter implements OnItemClickListener {

    private final String tag = "GenreArtistAlbumAdapter";
    private final Context context;
    private final LayoutInflater inflater;
    private final ImageWorker artLoader;
    private final List<MusicData.Album> items;
    /**
     * Number of spacer cards appended after a non-empty album list. Zero or a negative value
     * appends none, because the loop body never runs.
     */
    private final int dummyRowCount;
    /**
     * This value and artistId are copied into every click's extras, so the track screen is scoped
     * to this genre and artist.
     */
    private final long genreId;
    private final long artistId;

    public GenreArtistAlbumAdapter(Context context, ImageWorker imageWorker, int dummyRowCount, long genreId, long artistId) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.artLoader = imageWorker;
        this.dummyRowCount = dummyRowCount;
        this.genreId = genreId;
        this.artistId = artistId;
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public AlbumViewHolder createHolder(ViewGroup parent, int viewType) {

        View view;
        if (viewType == -1) {
            // Spacer cards use the dummy card layout. Albums and null entries use the
            // grey-background album card.
            view = inflater.inflate(R.layout.cardview_miniplayer_dummy, parent, false);
        } else {
            view = inflater.inflate(R.layout.cardview_allalbums_grey_bg, parent, false);
        }
        return new AlbumViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((AlbumViewHolder)holder, position);
    }

    /**
     * Opens the tracks of the clicked album. The value of getFirstTrackId is sent under the
     * FIRSTRACKID key. bindItem passes the same value, together with the album id, to loadImage.
     */
    @Override
    public void onItemClick(View v, int position) {
        Intent intent = new Intent(context, TopDetailViewActivity.class);

        MusicData.Album album = items.get(position);
        // A spacer card (id -1) opens nothing.
        if (album.getId() == -1) {
            return;
        }

        // Asks the target activity to list this album's tracks. The genre and artist ids come from
        // the adapter, and the rest come from the clicked album.
        intent.putExtra("TopDetailViewActivity.VIEW_TYPE", TopDetailViewActivity.TabType.GENRETAB_ARTIST_ALBUM_TRACKS);
        intent.putExtra("TopDetailViewActivity.GENRETAB_ARTIST_GENREID", genreId);
        intent.putExtra("TopDetailViewActivity.GENRETAB_ARTIST_ARTISTID", artistId);
        intent.putExtra("TopDetailViewActivity.GENRETAB_ARTIST_ALBUM_ALBUMID", album.getId());
        intent.putExtra("TopDetailViewActivity.GENRETAB_ARTIST_ALBUM_ALBUMTITLE", album.getTitle());
        intent.putExtra("TopDetailViewActivity.GENRETAB_ARTIST_ALBUM_ALBUMARTIST", album.getArtist());
        intent.putExtra("TopDetailViewActivity.GENRETAB_ARTIST_ALBUM_NOOFTRACKS", album.getTrackCount());
        intent.putExtra("TopDetailViewActivity.GENRETAB_ARTIST_ALBUM_FIRSTRACKID", album.getFirstTrackId());

        context.startActivity(intent);
    }

    public void bindItem(final AlbumViewHolder viewHolder, int position) {
        MusicData.Album album = items.get(position);

        // Null entries and spacer cards keep their inflated views, with nothing bound.
        if (album != null && album.getId() != -1) {

            // The placeholder is set on every bind, before loadImage starts for this card.
            artLoader.setLoadingImageResource(R.drawable.ic_music_default_album_art_small);
            artLoader.loadImage(album.getId(), album.getFirstTrackId(), viewHolder.albumArtView);

            viewHolder.titleView.setText(MiscUtils.getAlbumTitleOrDefault(album.getTitle()));
            viewHolder.descView.setText(MiscUtils.getArtistOrDefault(album.getArtist()));
        }
    }

    public void setAlbums(List<MusicData.Album> albums) {
        // Clearing first means a null or empty list leaves no cards at all, not even spacers.
        items.clear();

        if(albums != null && !albums.isEmpty()) {
            items.addAll(albums);

            // For example, 5 albums with a dummyRowCount of 2 give 7 items, and positions 5 and 6
            // are spacers of view type -1.
            for(int i = 0; i < dummyRowCount; i++) {
                items.add(new MusicData.Album(-1, null, null, null, -1, -1));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for null, -1 for a spacer card, and 0 for any real album.
        return (items.get(position) == null) ? 1 :
                (items.get(position).getId() == -1 ?
                        -1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView descView;
        SquareImageView albumArtView;
        OnItemClickListener listener;

        public AlbumViewHolder(View rootView, OnItemClickListener onItemClickListener) {
            super(rootView);
            titleView = (TextView) rootView.findViewById(R.id.item_album_title);
            descView = (TextView) rootView.findViewById(R.id.item_album_desc);
            albumArtView = (SquareImageView) rootView.findViewById(R.id.item_albumart);
            rootView.setOnClickListener(this);
            listener = onItemClickListener;
        }

        @Override
        public void onClick(View v) {
            // The holder reports its current adapter position back to the adapter's onItemClick.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}

/*
 * Searches the play queue's artists, albums and songs for a substring and shows the hits as one
 * mixed RecyclerView list, grouped under section headers. search rebuilds the list in a fixed
 * order: artists, then albums, then tracks. Each group is preceded by a type -2 SectionHeader,
 * which is removed again when the group has no hits, and a non-empty list ends with a type -1
 * spacer header. getItemViewType uses a header's type directly, so createHolder picks the subtitle
 * or spacer layout, while every artist, album or song row shares type 0 and the track-row layout.
 * Tapping an artist or album starts a detail activity, and tapping a song loads the matched songs
 * into the play queue and restarts playback on that song.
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
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.xfiplayer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchAdapter extends RecyclerView.Adapter implements OnItemClickListener {

    private final String tag = "SearchAdapter";
    private final Context context;
    private final LayoutInflater inflater;
    private final Resources resources;
    private final ImageWorker artLoader;
    /**
     * Mixed list of SectionHeader, MusicData.Artist, MusicData.Album and MusicData.Song objects,
     * in the order search built it.
     */
    private final List<Object> items;
    /**
     * External listener that is told about song taps only. Header, artist and album taps do not
     * reach it.
     */
    private final OnItemClickListener listener;
    /**
     * Holds only the songs matched by the last search, in the same order as in items. A song tap
     * hands this list to the play queue.
     */
    private List<MusicData.Song> trackList;
    private Common common;
    private AudioPlaybackService playbackService;
    private PlayQueue playQueue;

    public SearchAdapter(Context context, ImageWorker imageWorker, OnItemClickListener listener) {
        this.context = context;
        common = (Common) Common.getAppContext();
        playbackService = common.getPlaybackService();
        playQueue = common.getPlayQueue();
        inflater = LayoutInflater.from(context);
        resources = this.context.getResources();
        this.artLoader = imageWorker;
        items = new ArrayList<>();
        trackList = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public SearchViewHolder createHolder(ViewGroup parent, int viewType) {
        View view;
        // Type -1 is the bottom spacer and -2 is a section title. Types 0 and 1 use the track row
        // for artists, albums and songs alike.
        if (viewType == -1) {
            view = inflater.inflate(R.layout.listview_miniplayer_dummy_white_bg, parent, false);
        } else if (viewType == -2) {
            view = inflater.inflate(R.layout.listview_search_sub_title, parent, false);
        } else {
            view = inflater.inflate(R.layout.listview_alltracks, parent, false);
        }
        return new SearchViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SearchViewHolder)holder, position);
    }

    @Override
    public void onItemClick(View v, int position) {
        Object item = items.get(position);

        // Headers do nothing on tap, and this covers both section titles and the bottom spacer.
        if(item instanceof SectionHeader) {
            return;
        }

        if(item instanceof MusicData.Artist) {
            MusicData.Artist artist = (MusicData.Artist) item;

            Intent intent = new Intent(context, TopDetailViewActivity.class);
            intent.putExtra("TopDetailViewActivity.VIEW_TYPE", TopDetailViewActivity.TabType.ARTISTTAB_ALBUMS);
            intent.putExtra("TopDetailViewActivity.ARTISTTAB_ARTIST_ID", artist.getId());
            intent.putExtra("TopDetailViewActivity.ARTISTTAB_ARTIST_NAME", artist.getName());
            intent.putExtra("TopDetailViewActivity.ARTISTTAB_NOOFALBUMS", artist.getAlbumCount());
            intent.putExtra("TopDetailViewActivity.ARTISTTAB_NOOFTRACKS", artist.getSongCount());
            intent.putExtra("TopDetailViewActivity.ARTISTTAB_FIRSTALBUMID", artist.getFirstAlbumId());
            intent.putExtra("TopDetailViewActivity.ARTISTTAB_FIRSTTRACKID", artist.getFirstTrackId());

            context.startActivity(intent);
        } else if(item instanceof MusicData.Album) {
            MusicData.Album album = (MusicData.Album) item;

            Intent intent = new Intent(context, TopDetailViewActivity.class);
            intent.putExtra("TopDetailViewActivity.VIEW_TYPE", TopDetailViewActivity.TabType.ALBUMTAB_TRACKS);
            intent.putExtra("TopDetailViewActivity.ALBUM_ID", album.getId());
            intent.putExtra("TopDetailViewActivity.ALBUM_TITLE", album.getTitle());
            intent.putExtra("TopDetailViewActivity.ALBUM_ARTIST", album.getArtist());
            intent.putExtra("TopDetailViewActivity.ALBUM_NOTRACKS", album.getTrackCount());
            intent.putExtra("TopDetailViewActivity.ALBUM_FIRSTTRACKID", album.getFirstTrackId());

            context.startActivity(intent);
        } else if(item instanceof MusicData.Song) {
            // The external listener is notified before the queue and playback are changed.
            listener.onItemClick(v, position);
            MusicData.Song song = (MusicData.Song) item;

            if(playQueue != null) {
                // The queue becomes the matched songs only. For example, a search that matched 3
                // of 200 songs queues those 3.
                playQueue.setGenreSongs(trackList);

                // The clicked song is found by id in trackList, because its position in items is
                // offset by headers and by any artist and album rows. If no id matches,
                // setPosition is not called.
                for(int i = 0; i < trackList.size(); i++) {
                    if(trackList.get(i).getId() == song.getId()) {
                        playQueue.setPosition(i);
                        break;
                    }
                }

                playQueue.setPlayMode(4);
            }

            // The current playback is stopped first, and only then are the tapped song's id and
            // duration set and playback started.
            playbackService.stop();
            playbackService.setDataSource(song.getId(), song.getDuration());
            playbackService.play();
        }
    }

    public void bindItem(final SearchViewHolder viewHolder, int position) {
        Object item = items.get(position);
        if (item instanceof SectionHeader) {
            SectionHeader sectionHeader = (SectionHeader) item;

            // Only type -2 headers have a title to show. The -1 spacer has a null title and is
            // left blank.
            if(sectionHeader.getType() == -2) {
                viewHolder.subTitleView.setText(sectionHeader.getTitle());
            }

            // The holder's setOnClickListener made the root clickable, so header rows are switched
            // back to non-clickable here.
            viewHolder.rootView.setClickable(false);
        } else if(item instanceof MusicData.Artist) {
            MusicData.Artist artist = (MusicData.Artist) item;

            artLoader.setLoadingImageResource(R.drawable.ic_music_default_album_art_small);
            artLoader.loadImage(artist.getFirstAlbumId(), artist.getFirstTrackId(), viewHolder.albumThumbView);

            viewHolder.titleView.setText(MiscUtils.getArtistOrDefault(artist.getName()));
            // Artist, album and song rows share view type 0, so a recycled holder may carry
            // another kind's visibility. Each branch therefore sets both optional views
            // explicitly.
            viewHolder.durationView.setVisibility(View.GONE);
            viewHolder.artistView.setVisibility(View.GONE);
        } else if(item instanceof MusicData.Album) {
            MusicData.Album album = (MusicData.Album) item;

            artLoader.setLoadingImageResource(R.drawable.ic_music_default_album_art_small);
            artLoader.loadImage(album.getId(), album.getFirstTrackId(), viewHolder.albumThumbView);

            viewHolder.titleView.setText(MiscUtils.getAlbumTitleOrDefault(album.getTitle()));
            viewHolder.artistView.setText(MiscUtils.getArtistOrDefault(album.getArtist()));
            viewHolder.artistView.setVisibility(View.VISIBLE);
            viewHolder.durationView.setVisibility(View.GONE);
        } else if(item instanceof MusicData.Song) {
            MusicData.Song song = (MusicData.Song) item;

            artLoader.setLoadingImageResource(R.drawable.ic_music_default_album_art_small);
            // Song art is keyed by the song's album id and its own id, whereas albums pass their
            // first track id.
            artLoader.loadImage(song.getAlbumId(), song.getId(), viewHolder.albumThumbView);

            viewHolder.titleView.setText(MiscUtils.getTrackTitleOrDefault(song.getTitle()));
            viewHolder.artistView.setText(MiscUtils.getArtistOrDefault(song.getArtist()));
            viewHolder.artistView.setVisibility(View.VISIBLE);

            viewHolder.durationView.setVisibility(View.GONE);
        }
    }

    public void search(String searchString) {
        // Both lists are rebuilt from scratch, so items and trackList always describe the same
        // search.
        items.clear();
        trackList.clear();
        // The lists are read from the play queue at call time. Later changes to them show up only
        // on the next search.
        List<MusicData.Artist> artists = playQueue.getArtists();
        List<MusicData.Album> albums = playQueue.getAlbums();
        List<MusicData.Song> songs = playQueue.getAllSongs();

        items.add(new SectionHeader(-2, resources.getString(R.string.category_artist)));

        int matchCount = 0;
        for(int i = 0; i < artists.size(); i++) {
            // Matching is a case-insensitive substring test. For example, "ro" matches an artist
            // named "Rock Band".
            if(artists.get(i).getName().toLowerCase().contains(searchString.toLowerCase(
                    Locale.getDefault()))) {
                items.add(artists.get(i));
                matchCount++;
            }
        }

        // With no matches, the header just added is still the last element, so removing the last
        // element drops exactly that header.
        if(matchCount == 0) {
            items.remove(items.size() - 1);
        }

        items.add(new SectionHeader(-2, resources.getString(R.string.category_album)));

        matchCount = 0;
        for(int i = 0; i < albums.size(); i++) {
            if(albums.get(i).getTitle().toLowerCase().contains(searchString.toLowerCase(
                    Locale.getDefault()))) {
                items.add(albums.get(i));
                matchCount++;
            }
        }

        if(matchCount == 0) {
            items.remove(items.size() - 1);
        }

        items.add(new SectionHeader(-2, resources.getString(R.string.category_track)));

        matchCount = 0;
        for(int i = 0; i < songs.size(); i++) {
            if(songs.get(i).getTitle().toLowerCase().contains(searchString.toLowerCase(
                    Locale.getDefault()))) {
                items.add(songs.get(i));
                trackList.add(songs.get(i));
                matchCount++;
            }
        }

        if(matchCount == 0) {
            items.remove(items.size() - 1);
        }

        // Add dummy holder to bottom of RV
        if(!items.isEmpty()) {
            // This step is skipped when nothing matched, so a search with no hits leaves zero rows
            // rather than a lone spacer.
            items.add(new SectionHeader(-1, null));
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for null, the header's own type (-2 for a title, -1 for the spacer) for a
        // SectionHeader, and 0 for any artist, album or song.
        return (items.get(position) == null) ? 1 :
               (items.get(position) instanceof SectionHeader ? ((SectionHeader)items.get(position)).getType() : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public List<Object> getItems() {
        // Returns the adapter's own list, not a copy, so callers see later searches, and any
        // change a caller makes alters what the adapter shows.
        return items;
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View rootView;
        TextView titleView;
        TextView artistView;
        TextView durationView;
        ImageView albumThumbView;
        OnItemClickListener listener;
        TextView subTitleView;

        public SearchViewHolder(View rootView, OnItemClickListener onItemClickListener) {
            super(rootView);
            this.rootView = rootView;
            titleView = (TextView) rootView.findViewById(R.id.song_title);
            artistView = (TextView) rootView.findViewById(R.id.song_artist);
            albumThumbView = (ImageView) rootView.findViewById(R.id.song_album_thumb);
            durationView = (TextView) rootView.findViewById(R.id.song_duration);
            subTitleView = (TextView) rootView.findViewById(R.id.search_sub_title);
            rootView.setOnClickListener(this);
            listener = onItemClickListener;
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }

    /**
     * A non-data row. Type -2 is a section title with its text, and type -1 is the bottom spacer
     * with a null title. The type doubles as the row's view type.
     */
    public static class SectionHeader {
        int type;
        String title;

        public SectionHeader(int type , String title) {
            this.type = type;
            this.title = title;
        }

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }
    }
}

/*
 * Shows a RecyclerView list of genres, each row giving the genre name and a pluralized track
 * count, and opens a per-genre artist list when a row is tapped. setGenres fills the backing list
 * and appends one spacer entry with id -1. getItemViewType turns that entry into view type -1,
 * createHolder inflates a spacer layout for it, and bindItem and onItemClick both skip it. Each
 * row's holder sends its clicks back to this adapter with the row's current adapter position, so
 * every tap ends in onItemClick.
 */
package com.fennolor.apps.musicplay.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.apps.musicplay.activities.NoDetailViewActivity;
import com.fennolor.apps.musicplay.fragments.GenreArtistListFragment;
import com.fennolor.apps.musicplay.listeners.OnItemClickListener;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.xfiplayer.R;

import java.util.ArrayList;
import java.util.List;

public class GenreAdapter extends RecyclerView.Adapter implements OnItemClickListener {

    private final String tag = "GenreAdapter";
    private final Context context;
    private final LayoutInflater inflater;
    private final Resources resources;
    /**
     * Genres in display order. When the list is non-empty, its last element is the id -1 spacer
     * added by setGenres.
     */
    private final List<MusicData.Genre> items;
    private Common common;
    private AudioPlaybackService playbackService;
    private PlayQueue playQueue;

    public GenreAdapter(Context context) {
        this.context = context;
        common = (Common) Common.getAppContext();
        playbackService = common.getPlaybackService();
        playQueue = common.getPlayQueue();
        inflater = LayoutInflater.from(context);
        resources = this.context.getResources();
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public GenreViewHolder createHolder(ViewGroup parent, int viewType) {

        View view;
        // Only the spacer entry gets view type -1 from getItemViewType. Types 0 and 1 both get the
        // normal genre row.
        if (viewType == -1) {
            view = inflater.inflate(R.layout.listview_miniplayer_dummy_white_bg, parent, false);
        } else {
            view = inflater.inflate(R.layout.listview_allgenres, parent, false);
        }
        return new GenreViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((GenreViewHolder)holder, position);
    }

    @Override
    public void onItemClick(View v, int position) {
        Intent intent = new Intent(context, NoDetailViewActivity.class);
        MusicData.Genre genre = items.get(position);
        // The spacer row (id -1) opens nothing.
        if (genre.getId() == -1) {
            return;
        }
        // The first extra names the fragment the target activity is asked to show, and the second
        // carries the genre to list.
        intent.putExtra("NoDetailViewActivity.FRAGMENT_TYPE", GenreArtistListFragment.FRAGMENT_TAG);
        intent.putExtra("NoDetailViewActivity.GENRE_ID", genre.getId());
        context.startActivity(intent);
    }

    public void bindItem(final GenreViewHolder viewHolder, int position) {
        MusicData.Genre genre = items.get(position);

        // Null entries (view type 1) and the spacer are left as inflated, with no text set.
        if (genre != null && genre.getId() != -1) {
            viewHolder.genreNameView.setText(MiscUtils.getGenreOrDefault(genre.getName()));

            // The track count both picks the plural form and fills its placeholder. For example, a
            // count of 1 uses the singular form with "1", and a count of 12 uses the plural form
            // with "12".
            String noOfTracks = resources.getQuantityString(R.plurals.no_of_tracks, genre.getCount(), genre.getCount());
            viewHolder.trackCountView.setText(noOfTracks);
        }
    }

    public void setGenres(List<MusicData.Genre> genres) {
        // Old rows are dropped first, so a null or empty argument leaves no rows and no spacer.
        items.clear();

        if(genres != null && !genres.isEmpty()) {
            items.addAll(genres);
            // The spacer is added after the real genres, so in a non-empty list it is the last
            // row.
            items.add(new MusicData.Genre(-1, null, -1));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry gives 1, the id -1 spacer gives -1, and any other genre gives 0.
        return (items.get(position) == null) ? 1 :
                (items.get(position).getId() == -1 ?
                        -1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public static class GenreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView genreNameView;
        TextView trackCountView;
        OnItemClickListener listener;

        public GenreViewHolder(View rootView, OnItemClickListener listener) {
            super(rootView);

            genreNameView = (TextView) rootView.findViewById(R.id.genre_name);
            trackCountView = (TextView) rootView.findViewById(R.id.no_of_tracks);
            rootView.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it indexes the list as it is now, even after
            // rows have moved.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}

/*
 * Provides a search screen: an action-bar SearchView whose text feeds a SearchAdapter shown in a
 * RecyclerView, with an empty-result view when a non-empty query finds nothing. The current query
 * is shared with the host NoDetailViewActivity through getSearchFilter and setSearchFilter, so it
 * can be put back into the SearchView when the menu is rebuilt. The list is built in onCreateView,
 * and the adapter with its album art loader is attached in onActivityCreated. Collapsing the
 * search item finishes the host activity.
 */
package com.fennolor.apps.musicplay.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.apps.musicplay.activities.NoDetailViewActivity;
import com.fennolor.apps.musicplay.adapters.SearchAdapter;
import com.fennolor.apps.musicplay.listeners.OnItemClickListener;
import com.fennolor.apps.musicplay.imageloader.AlbumArtLoader;
import com.fennolor.apps.musicplay.imageloader.ImageWorker;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.musicplay.widgets.DividerItemDecoration;
import com.fennolor.apps.musicplay.widgets.SearchActionView;
import com.fennolor.apps.xfiplayer.R;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 */
public class SearchFragment extends Fragment implements SearchView.OnQueryTextListener {

    private static final String LOG_TAG = SearchFragment.class.getSimpleName();
    public static final String TAG = LOG_TAG;

    private RecyclerView searchList;
    private SearchAdapter searchAdapter;
    private View rootView;
    private View spinner;
    private View emptyResultView;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private Common app;

    /**
     * Holds the last non-empty query. Clearing the field does not reset it, and onActivityCreated
     * replaces it with the host's stored filter.
     */
    private String query;
    
    final String fragmentTag = "SearchFragment";


    public static SearchFragment newInstance() {
        Logger.i(LOG_TAG, "newInstance>");
        return new SearchFragment();
    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Item clicks only drop focus from the search field.
            searchView.clearFocus();
        }
    };

    public SearchFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_search, container, false);

        searchList = (RecyclerView) rootView.findViewById(R.id.search_list);
        searchList.setLayoutManager(new LinearLayoutManager(getActivity()));
        searchList.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.tabtracks_listview_divider));
        emptyResultView = rootView.findViewById(R.id.empty_result);
        spinner = rootView.findViewById(R.id.spinner);

        MiscUtils.crossFade(true, searchList, spinner);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The item is added in code rather than from a menu resource and expanded at once, so the
        // screen opens with the search field active. setQuery restores any saved text with submit
        // set to false.
        searchMenuItem = menu.add(R.string.menu_action_search);
        searchView = new SearchActionView(getActivity(), searchMenuItem);
        searchView.setOnQueryTextListener(this);
        // The expand listener is attached only after this call, so the initial expansion does not
        // pass through onMenuItemActionExpand and its false return.
        searchMenuItem.expandActionView();

        if(query != null && !query.isEmpty())
            searchView.setQuery(query, false);

        // Get notified when action bar is collapsed
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, menuExpandListener);
    }

    private MenuItemCompat.OnActionExpandListener menuExpandListener = new MenuItemCompat.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            return false;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // Collapsing the search field closes the whole host activity. Returning false tells
            // the menu not to collapse the item.
            getActivity().finish();
            return false;
        }
    };

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only drops focus, because onQueryTextChange already searches on every change.
        // Returning true marks the submit as handled.
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Handle search
        if (newText != null && !newText.isEmpty()) {
            
            // Only non-empty text is stored and pushed to the host, so clearing the field keeps
            // the last query as the host's filter.
            query = newText;
            ((NoDetailViewActivity)getActivity()).setSearchFilter(query);
        }

        // Non-empty text runs the adapter's search and shows the empty view when no items result.
        // Empty text clears the list directly and hides the empty view, so an empty field never
        // shows "no results".
        if (newText.length() >= 1) {
            searchAdapter.search(newText);

            if (searchAdapter.getItems().isEmpty()) {
                emptyResultView.setVisibility(View.VISIBLE);
            } else {
                emptyResultView.setVisibility(View.GONE);
            }
        } else {
            searchAdapter.getItems().clear();
            searchAdapter.notifyDataSetChanged();
            emptyResultView.setVisibility(View.GONE);
        }

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        setHasOptionsMenu(true);
        app = (Common)Common.getAppContext();

        // Width and height both use the album card art size, so thumbnails are requested square at
        // that size and backed by the thumbnail cache from MiscUtils.
        ImageWorker albumArtLoader = new AlbumArtLoader(getActivity(),
                getResources().getDimensionPixelSize(R.dimen.tabalbums_cardview_album_art_size),
                getResources().getDimensionPixelSize(R.dimen.tabalbums_cardview_album_art_size));

        albumArtLoader.setCache(MiscUtils.createThumbsCache(getActivity()));

        searchAdapter = new SearchAdapter(getActivity(), albumArtLoader, itemClickListener);

        // The query is read back from the host after the adapter is attached, so a menu created
        // afterwards can restore it into the SearchView.
        searchList.setAdapter(searchAdapter);

        // Get current query 
        query = ((NoDetailViewActivity)getActivity()).getSearchFilter();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }
    
}

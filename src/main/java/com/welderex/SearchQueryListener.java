package com.welderex;

/*
 * This function is used to perform the search action
 * on search key pressed in keyboard.
 */
class SearchQueryListener extends CreatorTemplateSelectActivity.SearchViewListener {

    final CreatorTemplateSelectActivity activity;

    SearchQueryListener(CreatorTemplateSelectActivity activity) {
        // activity.super() binds the inner SearchViewListener to this activity instance.
        activity.super();

        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submits go to the search fragment once attached. Before that, the event list reloads
        // instead.
        if (activity.searchFragment != null && activity.searchFragment.isAdded()) {
            activity.searchFragment.search(query);
            activity.searchView.clearFocus();
            return true;
        }
        return super.onQueryTextSubmit(query);
    }

}

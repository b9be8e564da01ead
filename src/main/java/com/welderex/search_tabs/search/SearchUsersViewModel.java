package com.welderex.search_tabs.search;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.welderex.api.SocialApi;
import com.welderex.feed2.ThumbnailResponse;
import com.welderex.utils.AppUtils;

public class SearchUsersViewModel extends ViewModel {
    private MutableLiveData<ThumbnailResponse> results = new MutableLiveData<>();

    public void searchUsers(String query) {
        SocialApi apiClient = new SocialApi("SearchUsersFragment") {
            @Override
            public void onError() {
                // Failure is represented by a fresh ThumbnailResponse whose web safe key is
                // "failure", not by null.
                results.postValue(new ThumbnailResponse().setWebSafeKey("failure"));
            }

            @Override
            public void onDataLoaded(Object data) {
                results.postValue((ThumbnailResponse) data);
            }

            @Override
            protected void hideLoading() { }

            @Override
            protected void showLoading() { }
        };
        //If the search string is empty, load the following users
        if(TextUtils.isEmpty(query)){
            // A null or empty query lists followed users instead of searching.
            apiClient.getFollowingUsers(0);
        }else {
            //search only if the user prefix is set
            if(!TextUtils.isEmpty(AppUtils.userPrefix)) {
                //check if any empty space available in the search query and replace with %20
                String encodedQuery = query;
                if (query.contains(" ")) {
                    // Only spaces are escaped; every other character is passed through as typed.
                    encodedQuery = query.replace(" ", "%20");
                }
                //check if the query starts with @
                if (query.startsWith("@")) {
                    encodedQuery = encodedQuery.replaceAll("\\@", ""); //remove all the @ characters from the escaped query
                }
                //load users based on the query string
                apiClient.searchUsers(encodedQuery);
            }
        }
    }

    public LiveData<ThumbnailResponse> getResults() {
        return results;
    }
}

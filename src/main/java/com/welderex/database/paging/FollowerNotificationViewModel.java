/*
 * Keeps one paged list of follower notifications in step between the local database and a network
 * fetcher, and publishes it through a mediator that every instance shares. fetchNotifications
 * moves the row window, reads that window from the database on a background task and merges it
 * into the shared list through listObserver. When loadMore is set, that observer then asks the
 * fetcher for the same page. Rows from the network come back through onDataLoaded and flow through
 * loadedLiveData into fetchObserver, which stores them, merges them and marks the page settled in
 * status. An empty or failed fetch rereads the stored rows instead.
 */
package com.welderex.database.paging;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.welderex.api.NotificationBase;
import com.welderex.database.AppDatabase;
import com.welderex.database.SelectionState;
import com.welderex.database.entities.NotificationModel;
import com.welderex.model.FollowerUserNotificationContainer;
import com.welderex.videotrimmer.util.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public final class FollowerNotificationViewModel extends AndroidViewModel {
    private static final String tag = "com.welderex.database.e.a";
    /**
     * Static like offset and pages, so every instance and the static UpsertTask read and change
     * one shared row window through setPage.
     */
    private static int pageSize = 20;
    private static int offset;
    /**
     * One list shared by all instances; the observers and UpsertTask edit its value in place and
     * then set it again so observers are notified.
     */
    private static MediatorLiveData<List<NotificationModel>> pages;
    /**
     * Carries rows read from the database; it is reset to null before each attach so listObserver,
     * which skips null, does not reapply an older page.
     */
    private MutableLiveData<List<NotificationModel>> pageLiveData;
    /**
     * Carries rows from the network; onDataLoaded fills it before attaching fetchObserver, so the
     * rows are delivered as soon as the source is attached.
     */
    private MutableLiveData<List<NotificationModel>> loadedLiveData;
    /**
     * Holds one SelectionState that is changed in place and set again: INVALID_ID while loading,
     * ONE_ID once a page has settled, and the position holds page or loadMode.
     */
    private MutableLiveData<SelectionState> status;
    private AppDatabase database;
    private NotificationBase fetcher = null;
    /**
     * True keeps the stored rows and upserts fetched rows, with the list merge left to UpsertTask;
     * false deletes the window, inserts the rows and merges them at once.
     */
    private boolean initialLoad = false;
    private int page = 0;
    /**
     * Set by fetchNotifications; it decides whether listObserver follows the database read with a
     * network request.
     */
    private boolean loadingMore = false;

    private Observer<List<NotificationModel>> listObserver = new Observer<List<NotificationModel>>() {
        @Override
        public void onChanged(List<NotificationModel> notifications) {
            if (notifications != null) {
                // Detaching the network source first means a pending fetch result is not merged on
                // top of this page.
                pages.removeSource(loadedLiveData);
                List<NotificationModel> existing = pages.getValue();
                if (existing == null || existing.size() == 0) {
                    if (existing == null) {
                        existing = new ArrayList<>();
                    }
                }
                // Offset 0 empties the list in place and refills it. Past page 0, with offset 20,
                // pageSize 40 and 50 rows, the rows at 20 through 39 are dropped before the new
                // rows are appended. removeAll also drops any equal row outside that range.
                if (offset == 0) {
                    existing.removeAll(existing);
                } else if (existing.size() > offset) {
                    int remove = existing.size() >= pageSize ? pageSize : existing.size();
                    existing.removeAll(existing.subList(offset, remove));
                }
                existing.addAll(notifications);
                pages.setValue(existing);

                if(loadingMore){
                    // The network result arrives later through the onDataLoaded or onError
                    // overrides in the constructor.
                    fetcher.loadFollowerNotifications(page);
                }else{
                    SelectionState state = status.getValue();
                    state.setSelectedId(SelectionState.ONE_ID);
                    state.setSelected(true);
                    state.setSelectedPosition(page);

                    status.setValue(state);
                }
            }
        }
    };

    /**
     * Handles rows from the network: it writes them to the database and, unless this is an initial
     * load, merges them into the shared list straight away.
     */
    private Observer<List<NotificationModel>> fetchObserver = new Observer<List<NotificationModel>>() {
        @Override
        public void onChanged(List<NotificationModel> notifications) {
            // Stops the pending database read from merging over the newer network rows.
            pages.removeSource(pageLiveData);
            if(!initialLoad) {
                // AsyncTask.execute runs tasks one after another, so this delete finishes before
                // the insert queued next.
                deleteOldest(offset, pageSize);
            }
            saveNotifications(notifications);
            // On an initial load the merge is left to UpsertTask.onPostExecute, which runs after
            // the stored seen flags have been copied onto the rows.
            if(!initialLoad) {
                List<NotificationModel> existing = pages.getValue();
                // Locks on the current list object and reads the value again inside the lock.
                synchronized (existing) {
                    existing = pages.getValue();
                    if (existing == null || existing.size() == 0) {
                        if (existing == null) {
                            existing = new ArrayList<>();
                        }
                    }
                    if (offset == 0) {
                        existing.removeAll(existing);
                    } else if (existing.size() > offset) {
                        int remove = existing.size() >= pageSize ? pageSize : existing.size();
                        existing.removeAll(existing.subList(offset, remove));
                    }
                    existing.addAll(notifications);
                    pages.setValue(existing);
                }
            }
            // Status is marked settled even when the merge is deferred, so it can change before
            // the upserted rows reach the list.
            SelectionState state = status.getValue();
            state.setSelectedId(SelectionState.ONE_ID);
            state.setSelected(true);
            state.setSelectedPosition(page);

            status.setValue(state);
        }
    };

    /**
     * Starting from pageSize 20, page 1 gives offset 20 and pageSize 40. A second page 1 gives 40
     * and 60, because both values build on the current pageSize.
     */
    protected void setPage(int page){

        // Page 1 moves the window past the current one; any other page resets to the first rows.
        if(page == 1){
            offset = pageSize;
            pageSize = offset + 20;
        }else{
            offset = 0;
            pageSize = 20;
        }

        // Stored so the observers can report it as the selected position in status.
        this.page = page;
    }

    /**
     * initialLoad selects the upsert path in saveNotifications and skips the delete and the
     * immediate merge in fetchObserver.
     */
    public FollowerNotificationViewModel(Application application, boolean initialLoad) {
        super(application);

        this.initialLoad = initialLoad;
        status = new MutableLiveData<>();
        SelectionState selectionState = new SelectionState();
        selectionState.setSelectedId(SelectionState.INVALID_ID);
        selectionState.setSelectedPosition(0);
        selectionState.setSelected(true);
        // Starts with INVALID_ID at position 0, the same loading marker that showLoading sets.
        status.setValue(selectionState);

        database = AppDatabase.getInstance(application);

        loadedLiveData = new MutableLiveData<>();
        pageLiveData = new MutableLiveData<>();
        pageLiveData.setValue(null);
        // The tag is passed to NotificationBase unchanged; the overrides below turn its callbacks
        // into database reads and list merges.
        fetcher = new NotificationBase(tag){
            @Override
            public void onError() {
                // Falls back to the stored rows with loadMore false, so listObserver does not
                // start another fetch. The window is not moved again.
                fetchNotifications(loadMode, false, false);
            }

            @Override
            public void onDataLoaded(Object object) {
                FollowerUserNotificationContainer container = (FollowerUserNotificationContainer) object;
                // A null container, null data or zero rows are handled like an error, so the
                // stored rows are shown instead.
                if(container == null || container.getData() == null || container.getData().size() <= 0) {
                    fetchNotifications(loadMode, false, false);
                }else {
                    pages.removeSource(pageLiveData);
                    pages.removeSource(loadedLiveData);
                    // Setting the value before addSource lets the mediator deliver it to
                    // fetchObserver on attach, provided pages has an active observer.
                    loadedLiveData.setValue(container.getData());
                    // Locks on the current list while attaching; any exception from addSource is
                    // swallowed.
                    synchronized (pages.getValue()){
                        try {
                            pages.addSource(loadedLiveData, fetchObserver);
                        }catch(Exception e){}
                    }
                }
            }

            @Override
            protected void hideLoading() {

            }

            @Override
            protected void showLoading() {
                // Drops a pending network source so its rows are not merged while a new request
                // runs, then switches status to the loading marker with loadMode as its position.
                pages.removeSource(loadedLiveData);
                SelectionState state = status.getValue();
                state.setSelectedId(SelectionState.INVALID_ID);
                state.setSelected(true);
                state.setSelectedPosition(loadMode);

                status.setValue(state);
            }
        };
        // Creates the shared list once; later instances reuse it.
        if (pages == null) {
            pages = new MediatorLiveData<>();
        }
    }

    /**
     * Runs the window delete off the main thread through the serial AsyncTask queue.
     */
    private static class DeleteOldestTask extends AsyncTask<Integer, Void, Void> {
        private AppDatabase database;

        DeleteOldestTask(AppDatabase userDatabase) {
            database = userDatabase;
        }

        @Override
        protected Void doInBackground(Integer... params) {
           // Deletes rows using the offset and pageSize passed to deleteOldest.
           database.followerNotificationDao().deleteOldest(params[0], params[1]);
            return null;
        }
    }

    public void deleteOldest(int offset, int pageSize) {
        new DeleteOldestTask(database).execute(offset, pageSize);
    }

    /**
     * Public entry point; it always moves the window through setPage before reading.
     */
    public void fetchNotifications(int page, boolean loadMore){
        fetchNotifications(page, loadMore, true);
    }

    /**
     * movePage is false only on the fallback paths from the fetcher callbacks, so a failed or
     * empty fetch rereads the current window instead of advancing it.
     */
    private void fetchNotifications(int page, boolean loadMore, boolean movePage){
        // Both sources are detached first so no earlier read or fetch merges into the list once
        // the new request starts.
        pages.removeSource(loadedLiveData);
        pages.removeSource(pageLiveData);
        this.page = page;
        loadingMore = loadMore;

        if (movePage) {
            setPage(page);
        }

        // The key has no per-instance suffix, so every instance of this class uses the same key as
        // the task queued below.
        TaskRunner.execute("FETCHNOTIFICATION_", true);

        TaskRunner.execute(new TaskRunner.BackgroundTask("FETCHNOTIFICATION_", 2, "FETCHNOTIFICATION_") {
            @Override
            public void run() {
                // Reads from the offset set by setPage with a fixed limit of 20 rows, whatever
                // pageSize is; postValue hands the rows to the main thread.
                List<NotificationModel> entities = database.followerNotificationDao().findPage(offset, 20);
                pageLiveData.postValue(entities);
            }
        });
        // Set to null before addSource so listObserver skips the first delivery on attach; the
        // posted rows then arrive as a later change.
        pageLiveData.setValue(null);
        pages.addSource(pageLiveData, listObserver);
    }

    /**
     * Initial loads upsert row by row to keep stored seen flags; otherwise the whole list is
     * inserted in one call.
     */
    public void saveNotifications(List<NotificationModel> notifications){
        if(initialLoad) {
            new UpsertTask(database).execute(notifications);
        }else{
            new InsertTask(database).execute(notifications);
        }
    }

    public MediatorLiveData<List<NotificationModel>> getPages() {
        return pages;
    }

    public MutableLiveData<SelectionState> getStatus() {
        return status;
    }

    /**
     * Null or empty lists are skipped, so no DAO call is made for them.
     */
    private static class InsertTask extends AsyncTask<List<NotificationModel>, Void, Void> {
        private AppDatabase database;

        InsertTask(AppDatabase userDatabase) {
            database = userDatabase;
        }

        @Override
        protected Void doInBackground(List<NotificationModel>... params) {
            if (params[0] != null && params[0].size() > 0) {
                database.followerNotificationDao().insertAll(params[0]);
            }
            return null;
        }
    }

    /**
     * Inserts each row on its own so one failure does not stop the rest, then merges the returned
     * list into the shared list on the main thread.
     */
    private static class UpsertTask extends AsyncTask<List<NotificationModel>, Void, List<NotificationModel>> {
        private AppDatabase database;

        UpsertTask(AppDatabase userDatabase) {
            database = userDatabase;
        }

        @Override
        protected List<NotificationModel> doInBackground(final List<NotificationModel>... params) {
            if (params[0] != null && params[0].size() > 0) {
                for(int i = 0; i < params[0].size(); i++){
                    NotificationModel notification = params[0].get(i);
                    try {
                        database.followerNotificationDao().insert(notification);
                    }catch (Exception e){
                        // Already stored: carry over the stored seen flag.
                        notification.setSeen(database.followerNotificationDao().findById(notification.getId()).isSeen());
                    }
                }
            }
            // Returns the same list, with seen flags updated in place, for onPostExecute.
            return params[0];
        }

        @Override
        protected void onPostExecute(List<NotificationModel> notifications) {
            // This nested class can reach pages, offset and pageSize only because they are static,
            // and it uses the window as it stands when the task finishes.
            List<NotificationModel> existing = pages.getValue();
            synchronized (existing) {
                existing = pages.getValue();
                if (existing == null || existing.size() == 0) {
                    if (existing == null) {
                        existing = new ArrayList<>();
                    }
                }
                if (offset == 0) {
                    existing.removeAll(existing);
                } else if (existing.size() > offset) {
                    int remove = existing.size() >= pageSize ? pageSize : existing.size();
                    existing.removeAll(existing.subList(offset, remove));
                }
                existing.addAll(notifications);
                pages.setValue(existing);
            }
        }
    }
}

/*
 * Keeps a paged list of the user's notifications in step between the local database and a network
 * fetcher, with its own list, window and status for each instance. fetchNotifications moves the
 * window, reads that window from the database in the background and merges it through
 * listObserver. When loadMore is set, that observer then asks the fetcher for the same page. Rows
 * from onDataLoaded reach fetchObserver through loadedLiveData, which deletes the stored window,
 * inserts the new rows, merges them and marks the page settled. An empty or failed fetch rereads
 * the stored rows without moving the window.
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
import com.welderex.database.entities.NotificationEntity;
import com.welderex.model.UserNotificationContainer;
import com.welderex.videotrimmer.util.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public final class UserNotificationViewModel extends AndroidViewModel {
    /**
     * An instance field created in the constructor, so each view model publishes its own list; the
     * observers edit its value in place and set it again.
     */
    private MediatorLiveData<List<NotificationEntity>> pages;
    /**
     * Rows read from the database; reset to null before each attach so listObserver, which skips
     * null, does not reapply an older page.
     */
    private MutableLiveData<List<NotificationEntity>> pageLiveData;
    /**
     * Rows from the network, filled before fetchObserver is attached so they are delivered on
     * attach.
     */
    private MutableLiveData<List<NotificationEntity>> loadedLiveData;
    private MutableLiveData<SelectionState> status;
    private AppDatabase database;
    private NotificationBase fetcher = null;
    /**
     * Start and end of the row window used by both merges and by deleteOldest; only setPage
     * changes them.
     */
    private int offset = 0;
    private int pageSize = 20;
    private int page = 0;
    private static final String tag = "com.welderex.database.e.b";
    /**
     * Set by fetchNotifications; it decides whether listObserver follows the database read with a
     * network request.
     */
    private boolean loadingMore = false;

    private Observer<List<NotificationEntity>> listObserver = new Observer<List<NotificationEntity>>() {
        @Override
        public void onChanged(List<NotificationEntity> notifications) {
            if (notifications != null) {
                pages.removeSource(loadedLiveData);
                List<NotificationEntity> existing = pages.getValue();
                if (existing == null || existing.size() == 0) {
                    if (existing == null) {
                        existing = new ArrayList<>();
                    }
                }
                // Offset 0 empties the list in place and refills it. With offset 20, pageSize 40
                // and 50 rows, the rows at 20 through 39 are dropped before the new rows are
                // appended. removeAll also drops any equal row elsewhere.
                if (offset == 0) {
                    existing.removeAll(existing);
                } else if (existing.size() > offset) {
                    int remove = existing.size() >= pageSize ? pageSize : existing.size();
                    existing.removeAll(existing.subList(offset, remove));
                }
                existing.addAll(notifications);
                pages.setValue(existing);

                if(loadingMore){
                    // The result comes back through the onDataLoaded or onError overrides in the
                    // constructor.
                    fetcher.loadNotifications(page);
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
     * Every fetch deletes the stored window, inserts the new rows and merges them into the list at
     * once.
     */
    private Observer<List<NotificationEntity>> fetchObserver = new Observer<List<NotificationEntity>>() {
        @Override
        public void onChanged(List<NotificationEntity> notifications) {
            // Stops the pending database read from merging over the network rows.
            pages.removeSource(pageLiveData);
            // AsyncTask.execute runs tasks one after another, so this delete finishes before the
            // insert queued next.
            deleteOldest(offset, pageSize);
            saveNotifications(notifications);
            List<NotificationEntity> existing = pages.getValue();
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

            // The position is the requested page, so observers can tell which request has settled.
            SelectionState state = status.getValue();
            state.setSelectedId(SelectionState.ONE_ID);
            state.setSelected(true);
            state.setSelectedPosition(page);

            status.setValue(state);
        }
    };

    /**
     * Starting from pageSize 20, page 1 gives offset 20 and pageSize 40. A second page 1 gives 40
     * and 60.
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

    public UserNotificationViewModel(Application application) {
        super(application);

        status = new MutableLiveData<>();
        SelectionState selectionState = new SelectionState();
        selectionState.setSelectedId(SelectionState.INVALID_ID);
        selectionState.setSelectedPosition(0);
        selectionState.setSelected(true);
        status.setValue(selectionState);

        database = AppDatabase.getInstance(application);

        loadedLiveData = new MutableLiveData<>();
        pageLiveData = new MutableLiveData<>();
        // Starts as null so the first delivery after attach is skipped by listObserver.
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
                UserNotificationContainer container = (UserNotificationContainer) object;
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
        // Starts with no value; listObserver creates the first ArrayList when the first page
        // arrives.
        pages = new MediatorLiveData<>();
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
           database.notificationDao().deleteOldest(params[0], params[1]);
            return null;
        }
    }

    public void deleteOldest(int offset, int pageSize) {
        new DeleteOldestTask(database).execute(offset, pageSize);
    }

    public void fetchNotifications(int page, boolean loadMore){
        fetchNotifications(page, loadMore, true);
    }

    /**
     * movePage is false only on the fallback paths from the fetcher callbacks, so a failed or
     * empty fetch rereads the current window.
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

        // Each list cancels only its own earlier read: the "You" tab, the settings list and the
        // follower list resume together and must not cancel each other's first load.
        TaskRunner.execute("FETCHNOTIFICATION_" + hashCode(), true);

        TaskRunner.execute(new TaskRunner.BackgroundTask("FETCHNOTIFICATION_" + hashCode(), 2, "FETCHNOTIFICATION_") {
            @Override
            public void run() {
                // Reads from the offset set by setPage with a fixed limit of 20 rows, whatever
                // pageSize is; postValue hands the rows to the main thread.
                List<NotificationEntity> entities = database.notificationDao().findPage(offset, 20);
                pageLiveData.postValue(entities);
            }
        });
        // Set to null before addSource so listObserver skips the first delivery on attach; the
        // posted rows then arrive as a later change.
        pageLiveData.setValue(null);
        pages.addSource(pageLiveData, listObserver);
    }

    public void saveNotifications(List<NotificationEntity> notifications){
        // Always a bulk insert, so stored seen flags are not copied onto the new rows.
        new InsertTask(database).execute(notifications);
    }

    public MediatorLiveData<List<NotificationEntity>> getPages() {
        return pages;
    }

    public MutableLiveData<SelectionState> getStatus() {
        return status;
    }

    /**
     * Null or empty lists are skipped, so no DAO call is made for them.
     */
    private static class InsertTask extends AsyncTask<List<NotificationEntity>, Void, Void> {
        private AppDatabase database;

        InsertTask(AppDatabase userDatabase) {
            database = userDatabase;
        }

        @Override
        protected Void doInBackground(List<NotificationEntity>... params) {
            if (params[0] != null && params[0].size() > 0) {
                database.notificationDao().insertAll(params[0]);
            }
            return null;
        }
    }
}

/*
 * Tests the Room DAOs reached through AppDatabase.getInstance. The first test checks notification
 * paging and trimming by time. The second checks that follower notifications refuse a duplicate
 * insert, are replaced by a bulk insert and are deleted by id. The third checks that assets are
 * looked up by URL and that only one column changes on update. Every database step goes through
 * off, which runs it on a worker thread and waits for the result.
 */
package com.welderex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.welderex.database.dao.AssetsDao;
import com.welderex.database.entities.DeviceSession;
import com.welderex.database.entities.NotificationEntity;
import com.welderex.database.entities.NotificationModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Room refuses queries on the main thread, so each step runs on a worker, as the app's own tasks do.
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {
    /**
     * A new single-thread executor runs the step, and get blocks until it finishes. An exception
     * thrown inside the step surfaces as an ExecutionException, so a test that expects a failure
     * must catch it inside the step, as the follower test does.
     */
    private static <T> T off(Callable<T> step) throws Exception {
        return Executors.newSingleThreadExecutor().submit(step).get();
    }

    /**
     * The id is set through its setter and the time through the public field; time is the value
     * the paging queries order by.
     */
    private static NotificationEntity notification(long id, long time) {
        NotificationEntity n = new NotificationEntity();
        n.setId(id);
        n.time = time;
        return n;
    }

    private static NotificationModel follower(long id, long time, boolean seen) {
        NotificationModel n = new NotificationModel();
        n.setId(id);
        n.time = time;
        n.setSeen(seen);
        return n;
    }

    /**
     * Reads ids from either entity type; any other row type would throw a ClassCastException on
     * the second cast.
     */
    private static List<Long> ids(List<? extends Object> rows) {
        List<Long> ids = new ArrayList<>();
        for (Object row : rows) {
            ids.add(row instanceof NotificationEntity ? ((NotificationEntity) row).getId() : ((NotificationModel) row).getId());
        }
        return ids;
    }

    @Test
    public void notificationsArePagedAndTrimmedNewestFirst() throws Exception {
        AppDatabase db = AppDatabase.getInstance(ApplicationProvider.getApplicationContext());
        List<Long> page = off(() -> {
            db.notificationDao().insertAll(Arrays.asList(notification(1, 100), notification(2, 400),
                    notification(3, 300), notification(4, 200)));
            // Newest first, the times 400, 300, 200, 100 give ids 2, 3, 4, 1. findPage(1, 2)
            // returns [3, 4], which matches skipping one row and taking two.
            return ids(db.notificationDao().findPage(1, 2));
        });
        assertEquals(Arrays.asList(3L, 4L), page);
        List<Long> kept = off(() -> {
            // After this call only ids 2 and 1 remain, so the rows removed are 3 and 4, the same
            // two that findPage(1, 2) returned.
            db.notificationDao().deleteOldest(1, 2);
            return ids(db.notificationDao().findPage(0, 10));
        });
        assertEquals(Arrays.asList(2L, 1L), kept);
    }

    @Test
    public void followerRowsInsertOnceReplaceInBulkAndDeleteById() throws Exception {
        AppDatabase db = AppDatabase.getInstance(ApplicationProvider.getApplicationContext());
        boolean refused = off(() -> {
            db.followerNotificationDao().insert(follower(7, 10, true));
            try {
                // The second insert uses the same id 7. Room reports the constraint failure as a
                // RuntimeException, caught here so that the refusal is returned rather than
                // wrapped by off.
                db.followerNotificationDao().insert(follower(7, 20, false));
                return false;
            } catch (RuntimeException duplicate) {
                return true;
            }
        });
        assertTrue(refused);
        NotificationModel replaced = off(() -> {
            // insertAll, unlike insert, overwrites the existing row 7, so both the time (30) and
            // the seen flag (false) change.
            db.followerNotificationDao().insertAll(Arrays.asList(follower(7, 30, false)));
            return db.followerNotificationDao().findById(7L);
        });
        assertEquals(30, replaced.getTime());
        assertFalse(replaced.isSeen());
        assertNull(off(() -> {
            // Only id 7 matches the stored row, since its time and seen values differ, so delete
            // goes by primary key.
            db.followerNotificationDao().delete(follower(7, 0, false));
            return db.followerNotificationDao().findById(7L);
        }));
    }

    @Test
    public void assetsAreKeyedByUrlAndOnlyTheFileLengthIsUpdated() throws Exception {
        AppDatabase db = AppDatabase.getInstance(ApplicationProvider.getApplicationContext());
        AssetsDao assets = db.sessionDao();
        DeviceSession stored = off(() -> {
            DeviceSession asset = new DeviceSession();
            asset.setAuthUser("https://cdn.example/a.mp3");
            asset.setDeviceFingerprint("/data/a.mp3");
            asset.setDownloadLimit(5);
            assets.insert(asset);
            // Rows are matched by the URL given to setAuthUser. The value set through
            // setDeviceFingerprint comes back from getFilePath, and the 99 comes back from
            // getFileLimit, while the download limit of 5 stays as inserted.
            assets.updateFileLength(99, "https://cdn.example/a.mp3");
            return assets.findByUrl("https://cdn.example/a.mp3");
        });
        assertEquals("/data/a.mp3", stored.getFilePath());
        assertEquals(99, stored.getFileLimit());
        assertEquals(5, stored.getDownloadLimit());
        // A URL with no row gives null rather than an exception.
        assertNull(off(() -> assets.findByUrl("https://cdn.example/none.mp3")));
    }
}

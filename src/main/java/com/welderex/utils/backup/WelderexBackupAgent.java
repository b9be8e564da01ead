/*
 * Lets the platform's backup service drive the app's restore hook: the backup callbacks write
 * nothing to their outputs, and both restore callbacks pass the agent itself to
 * WelderexHelper.handleRestore, logging any RuntimeException instead of letting it escape.
 */
package com.welderex.utils.backup;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.welderex.utils.AppLog;
import com.welderex.utils.WelderexHelper;

import java.io.File;

/**
 * Backup agent that writes no data of its own; it only reacts to restores by calling
 * WelderexHelper.handleRestore.
 */
public class WelderexBackupAgent extends BackupAgent {
    /**
     * The agent is itself a Context, so this holds the agent; it is what handleRestore receives.
     */
    private Context context = this;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) {
    }

    /**
     * The incoming records in data are never read. The platform also calls onRestoreFinished after
     * a restore, so handleRestore can run twice for one key-value restore.
     */
    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) {
        try {
            WelderexHelper.handleRestore(context);
        } catch (RuntimeException e) {
            AppLog.error("APP_BACKUP_AGENT", "RuntimeException", e);
        }
    }

    /**
     * Left empty, which replaces the default full backup of the app's files, so full backups carry
     * no file data.
     */
    @Override
    public void onFullBackup(FullBackupDataOutput data) {
    }

    @Override
    public void onRestoreFile(ParcelFileDescriptor data, long size,
                              File destination, int type, long mode, long mtime) {
    }

    @Override
    public void onRestoreFinished() {
        try {
            WelderexHelper.handleRestore(context);
        } catch (RuntimeException e) {
            AppLog.error("APP_BACKUP_AGENT", "RuntimeException", e);
        }
    }

    @Override
    public void onQuotaExceeded(long currentSize, long attemptedSize) {
    }
}

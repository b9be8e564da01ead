/*
 * Declares storage of DeviceSession records keyed by asset URL. getByUrl and findBySource both
 * delegate to findByUrl, and updateFileSize delegates to updateFileLength.
 */
package com.welderex.database.dao;

import com.welderex.database.entities.DeviceSession;

public interface AssetsDao {

    void insert(DeviceSession assetsData);

    DeviceSession findByUrl(String assetUrl);

    default DeviceSession getByUrl(String assetUrl) { return findByUrl(assetUrl); }

    default DeviceSession findBySource(String assetUrl) { return findByUrl(assetUrl); }

    /**
     * Writes fileLength into the FileLength column, not DownloadLength.
     */
    void updateFileLength(long fileLength, String assetsUrl);

    default void updateFileSize(long size, String assetUrl) { updateFileLength(size, assetUrl); }

}

/*
 * Empty marker interface with no methods, taken as a parameter by downloadBlocking.
 */
package com.welderex.convert;

public interface DownloadMarker {
}

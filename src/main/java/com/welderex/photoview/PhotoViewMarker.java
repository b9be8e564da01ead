/*
 * Empty marker interface in the photo view package; it declares no methods.
 */
package com.welderex.photoview;

public interface PhotoViewMarker {
}

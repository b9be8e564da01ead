package com.welderex.ui.capture;

/**
 * Shared state of the photo capture button: the drag distance of the current touch (a capture
 * only counts below 5 px) and whether a capture was taken.
 */
public class CaptureState {
    public static double captureValue = 0;
    public static boolean captured = false;
}

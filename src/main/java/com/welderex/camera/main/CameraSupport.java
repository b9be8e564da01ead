/*
 * Chooses a camcorder profile from a screen width and decides whether the camera2 API may be used.
 * getProfile caches its first result in a static field, so later calls return that same profile
 * regardless of id or width changes. checkCamera2Support inspects one camera's hardware level and
 * stores the outcome in camera2Supported.
 */
package com.welderex.camera.main;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.os.Build;

import com.welderex.ui.CreatorMediaFragment;

public class CameraSupport {
    /**
     * Fixed index into getCameraIdList; on a device with fewer than two cameras the lookup throws,
     * the exception is caught, and support is reported as false.
     */
    private static int cameraIndex = 1;
    public static boolean camera2Supported;
    private static boolean camera2Allowed;
    static CamcorderProfile profile;

    /**
     * Width thresholds map to 2160P, 1080P, 720P and 480P, falling back to QUALITY_HIGH below 480,
     * e.g. 1440 selects 1080P. An exception or a null result also falls back to QUALITY_HIGH.
     */
    public static CamcorderProfile getProfile(int id) {
        if (profile == null) {
            try {
                if(CreatorMediaFragment.cameraWidth>=2160) {
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);

                }else if(CreatorMediaFragment.cameraWidth>=1080) {
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);

                }else if(CreatorMediaFragment.cameraWidth>=720) {
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);

                }else if(CreatorMediaFragment.cameraWidth>=480) {
                    profile =  CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                }else {
                    profile =  CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                }

            } catch (Exception e) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            }
            if (profile == null) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            }
        }
        return profile;
    }

    public static boolean checkCamera2Support(Context context) {
        boolean supported = false;
        try {
            CameraManager camMan = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = camMan.getCameraCharacteristics(camMan.getCameraIdList()[cameraIndex]);

            Integer hwSupport = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            // A null level or LEGACY counts as unsupported; any other reported level counts as
            // supported.
            supported = hwSupport != null && hwSupport != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        } catch (Exception e) {
        }

        // True only when camera2Allowed is set, the platform is Lollipop or newer, and the
        // hardware check passed.
        camera2Supported = camera2Allowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && supported;
        return camera2Supported;
    }
}

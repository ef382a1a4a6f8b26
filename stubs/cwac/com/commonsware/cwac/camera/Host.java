// Stand-in for the camera host interface of the CWAC camera library, which no registry serves:
// written from its callers in this project. The host picks the camera and sizes and gets the pictures.
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public interface Host {
    int getCameraId();

    Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters);

    Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters);

    /** Told when the shutter fires; null for none. */
    Camera.ShutterCallback getShutter();

    /** Called on the camera thread with the JPEG bytes and the clockwise rotation that shows them upright. */
    void saveImage(PictureTransaction xact, byte[] image, int orientation);
}

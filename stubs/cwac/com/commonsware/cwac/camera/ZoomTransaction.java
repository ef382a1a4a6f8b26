// Stand-in for the zoom transaction of the CWAC camera library, which no registry serves:
// written from its callers in this project. go() zooms the camera, then runs onComplete.
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public class ZoomTransaction implements Camera.OnZoomChangeListener {
    /** Run once the zoom is reached. */
    public Runnable onComplete;

    private final CameraView view;
    private final int level;

    ZoomTransaction(CameraView view, int level) {
        this.view = view;
        this.level = level;
    }

    /** Starts the zoom on the camera thread. */
    public void go() {
        view.runOnCamera(() -> {
            Camera camera = view.getCamera();
            if (camera == null) return;
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isSmoothZoomSupported()) {
                camera.setZoomChangeListener(this);
                camera.startSmoothZoom(level);
            } else {
                parameters.setZoom(level);
                view.setCameraParametersSync(parameters);
                done();
            }
        });
    }

    @Override
    public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
        if (stopped) {
            done();
        }
    }

    private void done() {
        if (onComplete != null) onComplete.run();
    }
}

// Stand-in for the camera view base class of the CWAC camera library, which no registry serves:
// written from its callers in this project. A ViewGroup over a TextureView that opens, previews,
// focuses, zooms and photographs with android.hardware.Camera on a worker thread, asking its Host.
// Methods named "Sync" run on the calling thread; the others are posted to the camera thread.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import java.io.IOException;

/**
 * Fields read from both the UI thread and the camera thread are volatile, and runOnCamera posts
 * each task to the one HandlerThread started in the constructor, where tasks run one at a time in
 * posting order. The preview starts only once both the camera is open and the SurfaceTexture
 * exists, whichever comes last: onResume starts it when the surface is already there, and
 * startPreviewSync returns early while either is missing.
 */
public class CameraView extends ViewGroup implements Camera.AutoFocusCallback, TextureView.SurfaceTextureListener {
    private final PreviewStrategy previewStrategy;
    private final Handler cameraHandler;
    private Host host;
    private volatile Camera camera;
    private volatile Camera.Parameters cameraParameters;
    private volatile SurfaceTexture surface;
    private volatile Camera.Size previewSize;
    private volatile int displayOrientation;
    private volatile boolean inPreview;
    private volatile boolean focusing;

    public CameraView(Context context) {
        super(context);
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        previewStrategy = new PreviewStrategy(textureView);
        addView(textureView);
        HandlerThread thread = new HandlerThread("CameraView");
        thread.start();
        cameraHandler = new Handler(thread.getLooper());
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public Host getCameraHost() {
        return host;
    }

    public PreviewStrategy getPreviewStrategy() {
        return previewStrategy;
    }

    public Camera.Parameters getCameraParameters() {
        return cameraParameters;
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    public Camera getCamera() {
        return camera;
    }

    void runOnCamera(Runnable task) {
        cameraHandler.post(task);
    }

    /** Opens the host's camera on the camera thread. */
    public void onResume() {
        final int cameraId = host.getCameraId();
        runOnCamera(() -> {
            if (camera != null) return;
            Camera opened = Camera.open(cameraId);
            displayOrientation = computeDisplayOrientation(cameraId);
            opened.setDisplayOrientation(displayOrientation);
            Camera.Parameters parameters = opened.getParameters();
            previewSize = host.getPreviewSize(displayOrientation, getWidth(), getHeight(), parameters);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            opened.setParameters(parameters);
            onCameraOpen(opened);
            if (surface != null) {
                startPreview();
            }
        });
    }

    /** Stops the preview and releases the camera on the camera thread. */
    public void onPause() {
        runOnCamera(() -> {
            if (camera == null) return;
            stopPreviewSync();
            camera.release();
            camera = null;
            cameraParameters = null;
            focusing = false;
        });
    }

    /** Called on the camera thread once the camera is open and its preview size is set. */
    public void onCameraOpen(Camera camera) {
        this.camera = camera;
        this.cameraParameters = camera.getParameters();
    }

    public void startPreview() {
        runOnCamera(this::startPreviewSync);
    }

    public void startPreviewSync() {
        if (camera == null || surface == null || inPreview) return;
        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
            inPreview = true;
        } catch (IOException ex) {
            throw new IllegalStateException("Could not start the preview", ex);
        }
    }

    public void stopPreview() {
        runOnCamera(this::stopPreviewSync);
    }

    private void stopPreviewSync() {
        if (camera != null && inPreview) {
            camera.stopPreview();
        }
        inPreview = false;
    }

    public void setCameraParameters(Camera.Parameters parameters) {
        runOnCamera(() -> setCameraParametersSync(parameters));
    }

    public void setCameraParametersSync(Camera.Parameters parameters) {
        if (camera == null) return;
        camera.setParameters(parameters);
        cameraParameters = parameters;
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        runOnCamera(() -> setPreviewCallbackSync(callback));
    }

    public void setPreviewCallbackSync(Camera.PreviewCallback callback) {
        if (camera != null) camera.setPreviewCallbackWithBuffer(callback);
    }

    public void addPreviewCallbackBuffer(byte[] buffer) {
        runOnCamera(() -> addPreviewCallbackBufferSync(buffer));
    }

    public void addPreviewCallbackBufferSync(byte[] buffer) {
        if (camera != null) camera.addCallbackBuffer(buffer);
    }

    public boolean isAutoFocusAvailable() {
        return camera != null && inPreview && !focusing;
    }

    public void autoFocus() {
        runOnCamera(() -> {
            if (camera == null || !inPreview) return;
            focusing = true;
            camera.autoFocus(this);
        });
    }

    public void cancelAutoFocus() {
        focusing = false;
        runOnCamera(() -> {
            if (camera != null && inPreview) camera.cancelAutoFocus();
        });
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        focusing = false;
    }

    /** Takes a JPEG and hands it to the transaction's host, then restarts the preview. */
    public void takePicture(PictureTransaction xact) {
        runOnCamera(() -> {
            // The shot clears inPreview first, and the JPEG callback restarts the preview only
            // after saveImage returns, so a takePicture or autoFocus task that runs in between
            // returns without acting.
            if (camera == null || !inPreview) return;
            final int orientation = computePictureOrientation(host.getCameraId());
            inPreview = false;
            camera.takePicture(host.getShutter(), null, (data, taken) -> {
                xact.getHost().saveImage(xact, data, orientation);
                startPreviewSync();
            });
        });
    }

    /** A zoom to the given step; go() starts it. */
    public ZoomTransaction zoomTo(int level) {
        return new ZoomTransaction(this, level);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        previewStrategy.getWidget().measure(
                MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        previewStrategy.getWidget().layout(0, 0, r - l, b - t);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surface = surface;
        startPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // The preview keeps its size; the TextureView scales it.
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        this.surface = null;
        stopPreview();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Frames reach the preview callback, not this listener.
    }

    private int displayRotationDegrees() {
        android.view.Display display = getDisplay();
        int rotation = display == null ? Surface.ROTATION_0 : display.getRotation();
        return rotation * 90;
    }

    /** The setDisplayOrientation value that shows the preview upright. */
    private int computeDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = displayRotationDegrees();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** The clockwise rotation that shows a picture of this camera upright. */
    private int computePictureOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = displayRotationDegrees();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - degrees + 360) % 360;
        }
        return (info.orientation + degrees) % 360;
    }
}

/*
 * Builds an example camera screen holding two camera views. The GalleroCameraXView comes from the
 * layout. The CameraView is created in code, given the shared host and the finder's id, and added
 * to the layout's container. Only the CameraView is forwarded onResume and onPause.
 */
package io.gallero.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ReportFragment
import io.gallero.sdk.camera.CameraHost
import io.gallero.sdk.camera.CameraView
import io.gallero.sdk.ui.camera.GalleroCameraXView

/**
 * An app's camera screen: a GalleroCameraXView with its finder from the layout, and a CameraView
 * created with its host and placed beside its finder.
 */
class ExampleActivity : Activity(), LifecycleOwner {
    override val lifecycle = LifecycleRegistry(this)

    /**
     * Public because ExampleRunner passes it to the PictureTransaction for each CameraView
     * picture.
     */
    val host = CameraHost()
    lateinit var cameraXView: GalleroCameraXView
    lateinit var cameraView: CameraView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reports this Activity's lifecycle events to its registry.
        ReportFragment.injectIfNeededIn(this)
        setContentView(R.layout.example_activity)
        cameraXView = findViewById(R.id.camerax_view)
        cameraView = CameraView(this).apply {
            setHost(host)
            setFinderViewId(R.id.camera_finder)
        }
        findViewById<FrameLayout>(R.id.camera_container).addView(cameraView)
    }

    override fun onResume() {
        super.onResume()
        cameraView.onResume()
    }

    override fun onPause() {
        // Paused before super.onPause, the reverse of onResume, which resumes it after
        // super.onResume.
        cameraView.onPause()
        super.onPause()
    }
}

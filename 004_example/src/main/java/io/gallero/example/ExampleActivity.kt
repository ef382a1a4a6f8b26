package io.gallero.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import io.gallero.sdk.camera.CameraHost
import io.gallero.sdk.camera.CameraView
import io.gallero.sdk.ui.camera.GalleroCameraXView

/**
 * An app's camera screen: a GalleroCameraXView with its finder from the layout, and a CameraView
 * created with its host and placed beside its finder.
 */
class ExampleActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    val host = CameraHost()
    lateinit var cameraXView: GalleroCameraXView
    lateinit var cameraView: CameraView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.example_activity)
        cameraXView = findViewById(R.id.camerax_view)
        cameraView = CameraView(this).apply {
            setHost(host)
            setFinderViewId(R.id.camera_finder)
        }
        findViewById<FrameLayout>(R.id.camera_container).addView(cameraView)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        cameraView.onResume()
    }

    override fun onPause() {
        cameraView.onPause()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }
}

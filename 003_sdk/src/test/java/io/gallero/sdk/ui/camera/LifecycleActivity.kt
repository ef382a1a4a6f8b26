/*
 * Lets tests run a plain Activity as a LifecycleOwner: the registry it exposes is driven by the
 * ReportFragment injected in onCreate, after super.onCreate has run.
 */
package io.gallero.sdk.ui.camera

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ReportFragment

/** An Activity that is a LifecycleOwner, as an app's is: lifecycle's ReportFragment reports its events. */
class LifecycleActivity : Activity(), LifecycleOwner {
    override val lifecycle = LifecycleRegistry(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReportFragment.injectIfNeededIn(this)
    }
}

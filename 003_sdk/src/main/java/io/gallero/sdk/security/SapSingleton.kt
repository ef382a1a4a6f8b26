/*
 * One shared instance, reached through getInstance, answers checkLicenseStatus. The private
 * constructor keeps it the only instance.
 */
package io.gallero.sdk.security

import io.gallero.sap.SdkFeature

/**
 * The licence check. No licence can be installed in this build, so every feature is refused.
 */
class SapSingleton private constructor() {

    fun checkLicenseStatus(feature: SdkFeature): Boolean = false

    companion object {
        private val instance = SapSingleton()

        @JvmStatic
        fun getInstance(): SapSingleton = instance
    }
}

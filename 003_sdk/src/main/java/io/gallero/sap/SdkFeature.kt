/*
 * Names the features that a licence check can be asked about.
 */
package io.gallero.sap

/**
 * Features a licence can grant. NoSdkFeature asks only for a valid licence.
 */
enum class SdkFeature {
    NoSdkFeature
}

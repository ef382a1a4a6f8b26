/*
 * Hands out one Logger instance that all callers share.
 */
package io.gallero.sdk.util.log

object LoggerProvider {
    private val logger = Logger()

    @JvmStatic
    fun getLogger(): Logger = logger
}

/*
 * Where frame handlers are attached, removed and looked up by class.
 */
package io.gallero.sdk.camera

interface PreviewBuffer {
    fun addFrameHandler(frameHandler: FrameHandler)

    fun removeFrameHandler(frameHandler: FrameHandler)

    fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T?
}

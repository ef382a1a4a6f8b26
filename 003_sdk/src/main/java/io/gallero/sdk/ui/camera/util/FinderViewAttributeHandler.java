/*
 * Supplies the finder view id given in the layout to a camera view.
 */
package io.gallero.sdk.ui.camera.util;

/**
 * Gives the id of the finder view that a camera view's layout names.
 */
public interface FinderViewAttributeHandler {
    int getFinderViewId();
}

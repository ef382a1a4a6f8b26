// Stand-in for the preview strategy of the CWAC camera library, which no registry serves:
// written from its callers in this project. It shows the preview in a TextureView.
package com.commonsware.cwac.camera;

import android.view.TextureView;
import android.view.View;

public class PreviewStrategy {
    private final TextureView textureView;

    PreviewStrategy(TextureView textureView) {
        this.textureView = textureView;
    }

    /** The view that shows the preview. */
    public View getWidget() {
        return textureView;
    }
}

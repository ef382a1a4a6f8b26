// Stand-in for the picture transaction of the CWAC camera library, which no registry serves:
// written from its callers in this project. It names the host that gets the picture.
package com.commonsware.cwac.camera;

public class PictureTransaction {
    private final Host host;

    public PictureTransaction(Host host) {
        this.host = host;
    }

    public Host getHost() {
        return host;
    }
}

// Stand-in for the picture transaction of the CWAC camera library, which no registry serves:
// written from its callers in this project. It names the host that gets the picture.
package a;

import com.commonsware.cwac.camera.Host;

public class e {
    private final Host host;

    public e(Host host) {
        this.host = host;
    }

    public Host getHost() {
        return host;
    }
}

// Stand-in of Folia's RegionizedServer: its presence on the class path is what marks a Folia server.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
    private RegionizedServer() {
    }
}

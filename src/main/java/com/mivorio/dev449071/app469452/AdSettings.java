/*
 * Names where a banner is asked to appear; CONTENT is the only placement.
 */
package com.mivorio.dev449071.app469452;

final class AdSettings {
    private AdSettings() {}

    enum AdPlacement {
        CONTENT
    }
}

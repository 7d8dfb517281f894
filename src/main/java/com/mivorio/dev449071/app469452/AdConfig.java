package com.mivorio.dev449071.app469452;

import java.util.HashMap;
import java.util.Map;

/**
 * Which ad networks are switched on. A network missing from networkEnabled counts as enabled.
 */
final class AdConfig {
    /**
     * One shared instance, made when the class loads.
     */
    private static final AdConfig INSTANCE = new AdConfig();

    final Map<String, Boolean> networkEnabled = new HashMap<>();

    private AdConfig() {}

    static AdConfig getInstance() {
        return INSTANCE;
    }
}

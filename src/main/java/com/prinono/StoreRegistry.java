package com.prinono;

import com.prinono.device.DeviceSearch;

/**
 * Holds the one controller search shared by all menus.
 */
public final class StoreRegistry {
    private static DeviceSearch deviceSearch;

    public static synchronized DeviceSearch getDeviceSearch() {
        if (deviceSearch == null) {
            deviceSearch = new DeviceSearch();
        }
        return deviceSearch;
    }
}

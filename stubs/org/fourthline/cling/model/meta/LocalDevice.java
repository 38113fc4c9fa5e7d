// Stand-in for Cling's local device: a device this process offers itself.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

public class LocalDevice extends Device {
    public LocalDevice(DeviceIdentity identity, DeviceType type, String manufacturer, String modelName, String modelNumber) {
        super(identity, type, manufacturer, modelName, modelNumber);
    }
}

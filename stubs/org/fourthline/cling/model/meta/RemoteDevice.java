// Stand-in for Cling's remote device: a device found on the network.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

public class RemoteDevice extends Device {
    public RemoteDevice(RemoteDeviceIdentity identity, DeviceType type, String manufacturer, String modelName, String modelNumber) {
        super(identity, type, manufacturer, modelName, modelNumber);
    }

    @Override
    public RemoteDeviceIdentity getIdentity() {
        return (RemoteDeviceIdentity) super.getIdentity();
    }
}

// Stand-in for Cling's search header for one device type.
package org.fourthline.cling.model.message.header;

import org.fourthline.cling.model.types.DeviceType;

public class UDADeviceTypeHeader extends UpnpHeader {
    private final DeviceType type;

    public UDADeviceTypeHeader(DeviceType type) {
        this.type = type;
    }

    @Override
    public String getString() {
        return type.toString();
    }
}

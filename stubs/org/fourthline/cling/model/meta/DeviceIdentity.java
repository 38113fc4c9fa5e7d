// Stand-in for Cling's device identity: the device's UDN ("uuid:...").
package org.fourthline.cling.model.meta;

public class DeviceIdentity {
    private final String udn;

    public DeviceIdentity(String udn) {
        this.udn = udn;
    }

    /**
     * Returns the UDN text as read, with its uuid: prefix; Cling's getUdn returns a UDN object.
     */
    public String getUdn() {
        return udn;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") UDN: " + udn;
    }
}

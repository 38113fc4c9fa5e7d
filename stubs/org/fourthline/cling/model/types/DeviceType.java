// Stand-in for Cling's device type: urn:<namespace>:device:<type>:<version>.
package org.fourthline.cling.model.types;

public class DeviceType {
    private final String namespace;
    private final String type;
    private final int version;

    public DeviceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    /** Reads "urn:<namespace>:device:<type>:<version>"; anything else throws IllegalArgumentException. */
    public static DeviceType valueOf(String urn) {
        String[] parts = urn.trim().split(":");
        if (parts.length != 5 || !parts[0].equals("urn") || !parts[2].equals("device"))
            throw new IllegalArgumentException("Not a device type: " + urn);
        return new DeviceType(parts[1], parts[3], Integer.parseInt(parts[4]));
    }

    /** True when this type is the other one in the same or a later version. */
    public boolean implementsVersion(DeviceType other) {
        return namespace.equals(other.namespace) && type.equals(other.type) && version >= other.version;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":device:" + type + ":" + version;
    }
}

// Stand-in for Cling's device: its identity, type and the maker's details from its description.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

/**
 * Cling's Device gives the maker's details through getDetails() and holds services and embedded
 * devices; here the maker fields are reached only through getDisplayString.
 */
public abstract class Device {
    private final DeviceIdentity identity;
    private final DeviceType type;
    private final String manufacturer;
    private final String modelName;
    private final String modelNumber;

    protected Device(DeviceIdentity identity, DeviceType type, String manufacturer, String modelName, String modelNumber) {
        this.identity = identity;
        this.type = type;
        this.manufacturer = manufacturer;
        this.modelName = modelName;
        this.modelNumber = modelNumber;
    }

    public DeviceIdentity getIdentity() {
        return identity;
    }

    public DeviceType getType() {
        return type;
    }

    /** "<manufacturer> <model name> <model number>", the model name without a repeated manufacturer or number. */
    public String getDisplayString() {
        String name = modelName == null ? "" : modelName.trim();
        if (manufacturer != null && !manufacturer.isEmpty() && name.startsWith(manufacturer))
            name = name.substring(manufacturer.length()).trim();
        if (modelNumber != null && !modelNumber.isEmpty() && name.endsWith(modelNumber))
            name = name.substring(0, name.length() - modelNumber.length()).trim();
        StringBuilder display = new StringBuilder();
        for (String part : new String[] { manufacturer, name, modelNumber })
            if (part != null && !part.trim().isEmpty())
                display.append(display.length() > 0 ? " " : "").append(part.trim());
        return display.toString();
    }
}

// Stand-in for Cling's UPnP service configuration: the settings the registry reads.
package org.fourthline.cling;

/**
 * Cling's interface declares many more settings, such as ports and executors; this stub keeps only
 * the max-age override.
 */
public interface UpnpServiceConfiguration {
    /** Overrides the max age every remote device announces; 0 keeps devices for good, null keeps the announced age. */
    Integer getRemoteDeviceMaxAgeSeconds();
}

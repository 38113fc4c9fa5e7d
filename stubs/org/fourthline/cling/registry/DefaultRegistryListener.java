// Stand-in for Cling's listener base class, which the app's listeners extend; each of them
// overrides every callback of RegistryListener.
package org.fourthline.cling.registry;

/**
 * Cling's version gives every callback an empty body; this one declares none, so each subclass
 * must implement all of RegistryListener.
 */
public abstract class DefaultRegistryListener implements RegistryListener {
}

package com.pelvaro.wing.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads one named message bundle from the class path when it is first needed.
 */
public class ResourceBundleFactory {

    private final String bundleName;

    public ResourceBundleFactory(String bundleName) {
        this.bundleName = bundleName;
    }

    public String getBundleName() {
        return bundleName;
    }

    /**
     * Returns the bundle, or null when there is none of that name.
     */
    public ResourceBundle getBundle() {
        try {
            return ResourceBundle.getBundle(bundleName);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}

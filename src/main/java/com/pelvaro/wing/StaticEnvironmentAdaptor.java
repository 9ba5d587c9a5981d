package com.pelvaro.wing;

import com.pelvaro.wing.util.ResourceBundleFactory;

/**
 * The environment the library runs in: where its message bundles come from and where its
 * diagnostic messages go. This implementation loads bundles from the class path and logs
 * through java.util.logging.
 */
public class StaticEnvironmentAdaptor {

    private final DiagnosticLogger logger = new DiagnosticLogger();

    public StaticEnvironmentAdaptor() {
    }

    public ResourceBundleFactory getResourceBundleFactory(String bundleName) {
        return new ResourceBundleFactory(bundleName);
    }

    public DiagnosticLogger getDiagnosticLogger() {
        return logger;
    }
}

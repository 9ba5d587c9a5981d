package com.pelvaro.wing.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message resolved when it is printed: the bundle's text for the key, formatted with
 * java.text.MessageFormat and the arguments. A LocalizableString among the arguments is resolved
 * too. A key the bundle does not hold prints as the key followed by its arguments.
 */
public class LocalizableString {

    private final ResourceBundleFactory factory;
    private final String key;
    private final Object[] args;
    private final String text;

    public LocalizableString(ResourceBundleFactory factory, String key) {
        this(factory, key, new Object[0]);
    }

    public LocalizableString(ResourceBundleFactory factory, String key, Object arg) {
        this(factory, key, new Object[] {arg});
    }

    public LocalizableString(ResourceBundleFactory factory, String key, Object[] args) {
        this.factory = factory;
        this.key = key;
        this.args = (args == null) ? new Object[0] : (Object[]) args.clone();
        this.text = null;
    }

    /**
     * A fixed text, printed as it is.
     */
    public LocalizableString(String text) {
        this.factory = null;
        this.key = null;
        this.args = new Object[0];
        this.text = text;
    }

    public String toString() {
        if (text != null) {
            return text;
        }

        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof LocalizableString) {
                arg = arg.toString();
            } else if (arg instanceof Integer || arg instanceof Long || arg instanceof Short
                    || arg instanceof Byte) {
                // Whole numbers (ports, status codes) print without digit grouping.
                arg = arg.toString();
            }
            resolved[i] = arg;
        }

        String pattern = null;
        ResourceBundle bundle = (factory == null) ? null : factory.getBundle();
        if (bundle != null && key != null) {
            try {
                pattern = bundle.getString(key);
            } catch (MissingResourceException e) {
                pattern = null;
            }
        }

        if (pattern == null) {
            StringBuffer sb = new StringBuffer(String.valueOf(key));
            if (resolved.length > 0) {
                sb.append("(");
                for (int i = 0; i < resolved.length; i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append(resolved[i]);
                }
                sb.append(")");
            }
            return sb.toString();
        }

        return MessageFormat.format(pattern, resolved);
    }
}

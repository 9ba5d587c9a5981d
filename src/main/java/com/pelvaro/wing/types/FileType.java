/*
 * Holds one published file type and answers whether it covers a given file extension or MIME type,
 * with case-insensitive lookups that ignore surrounding spaces. The constructor replaces null
 * arrays with empty ones, so the getters and both lookups never see a null array.
 */
package com.pelvaro.wing.types;

/**
 * A file type an application is published for: its name, the file extensions and MIME types it
 * covers, and how it is registered.
 */
public class FileType {

    private final String name;
    private final boolean isDefault;
    private final boolean overwrite;
    private final String description;
    private final String parameters;
    private final String[] fileExtensions;
    private final String[] mimeTypes;

    public FileType(String name, boolean isDefault, boolean overwrite, String description,
            String parameters, String[] fileExtensions, String[] mimeTypes) {
        this.name = name;
        this.isDefault = isDefault;
        this.overwrite = overwrite;
        this.description = description;
        this.parameters = parameters;
        // Arrays that are not null are kept as passed, not copied, so later changes by the caller
        // show up here and in the lookups.
        this.fileExtensions = (fileExtensions == null) ? new String[0] : fileExtensions;
        this.mimeTypes = (mimeTypes == null) ? new String[0] : mimeTypes;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean getOverwrite() {
        return overwrite;
    }

    public String getDescription() {
        return description;
    }

    public String getParameters() {
        return parameters;
    }

    public String[] getFileExtensions() {
        return fileExtensions;
    }

    public String[] getMimeTypes() {
        return mimeTypes;
    }

    /**
     * Case-insensitive, and a leading dot on either side is ignored: "TXT", ".txt" and "txt"
     * all match.
     */
    public boolean supportsExtension(String extension) {
        if (extension == null) {
            return false;
        }
        // Both sides pass through stripDot, e.g. " .TXT " becomes "TXT" and a stored ".txt"
        // becomes "txt", which equalsIgnoreCase then matches; only one leading dot is removed, so
        // "..txt" becomes ".txt".
        String wanted = stripDot(extension);
        for (int i = 0; i < fileExtensions.length; i++) {
            // Null entries in the array are skipped instead of failing.
            if (fileExtensions[i] != null && stripDot(fileExtensions[i]).equalsIgnoreCase(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive.
     */
    public boolean supportsMimeType(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        for (int i = 0; i < mimeTypes.length; i++) {
            if (mimeType.trim().equalsIgnoreCase(mimeTypes[i] == null ? null : mimeTypes[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims before looking for the dot, so " .txt" also loses its dot.
     */
    private static String stripDot(String extension) {
        String s = extension.trim();
        return s.startsWith(".") ? s.substring(1) : s;
    }
}

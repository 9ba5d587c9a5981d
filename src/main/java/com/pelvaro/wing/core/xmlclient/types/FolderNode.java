/*
 * Tree node holding one folder's apps, its subfolders, its subtree app count, and the positions
 * used by flat walks.
 */
package com.pelvaro.wing.core.xmlclient.types;

import java.util.Vector;

class FolderNode {
    public String folderName;
    public int numContainedApps;
    public Vector apps;
    public Vector folders;
    public FolderNode parentFolder;
    public boolean isRoot;
    public int currentApp;
    public int currentFolder;
    public boolean isFlatEnumStart;
}

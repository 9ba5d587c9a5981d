/*
 * Builds a folder tree from a Vector of App objects, keyed on each app's backslash-separated
 * folder path, and then answers queries about it by path. The constructor puts each app under
 * folder nodes matched case-insensitively. It counts the app in every folder on its path, then
 * sorts subfolders by name and apps by friendly name. Three independent cursors follow: one over a
 * folder's direct apps, one over its direct subfolder names, and one depth-first over every app
 * beneath it. Each cursor remembers a single path, and asking it about a different path restarts
 * it, so alternating two paths on one cursor restarts it every time.
 */
package com.pelvaro.wing.core.xmlclient.types;

import java.util.Enumeration;
import java.util.Vector;

public class AppEnumerator {
    /**
     * Unnamed node at the top of the tree; an empty path or a lone backslash resolves to it.
     */
    private FolderNode rootFolder;
    /**
     * State of the nextApp/hasMoreApps cursor: the index of the next direct app to return from the
     * folder last looked up by path.
     */
    private int currentAppIndexForAppEnum;
    private String currentFolderNameForAppEnum;
    private FolderNode currentFolderNodeForAppEnum;
    /**
     * State of the flat walk: the app the next nextAppFlat call will return, loaded one step
     * ahead, or null once the walk is exhausted.
     */
    private App currentAppForFlatAppEnum;
    private String currentFolderNameForFlatAppEnum;
    private FolderNode currentFolderNodeForFlatAppEnum;
    /**
     * State of the nextFolder/hasMoreFolders cursor, kept like the app cursor but indexing
     * subfolders.
     */
    private int currentSubfolderIndexForFolderEnum;
    private String currentFolderNameForFolderEnum;
    private FolderNode currentFolderNodeForFolderEnum;

    AppEnumerator(Vector appsVec) {
        this(appsVec, false);
    }

    /**
     * Walks each app's path one segment at a time from the root, reusing or creating a node per
     * segment, then files the app at the last node. After every app is placed, one recursive pass
     * sorts the apps of each node.
     */
    AppEnumerator(Vector appsVec, boolean parsed) {
        rootFolder = new FolderNode();
        rootFolder.isRoot = true;
        for (Enumeration appsEnum = appsVec.elements(); appsEnum.hasMoreElements();) {
            App app = (App) appsEnum.nextElement();
            String appFolder = app.getFolder();
            // A null folder is treated as empty, so the app is filed directly under the root.
            if (appFolder == null) appFolder = "";
            int appFolderStrlen = appFolder.length();
            FolderNode parent = rootFolder;
            // folder paths are separated by backslashes; a leading one is skipped
            int folderStartIndex = 0;
            if ((appFolderStrlen > 0) && (appFolder.charAt(0) == '\\')) folderStartIndex = 1;
            while (folderStartIndex < appFolderStrlen) {
                // Counts the app in the folder about to be descended from; the final folder is
                // counted after the loop. An app in A\B therefore adds one to the root, to A and
                // to B.
                parent.numContainedApps += 1;
                int segmentEnd = folderStartIndex;
                while ((segmentEnd < appFolderStrlen) && (appFolder.charAt(segmentEnd) != '\\')) {
                    segmentEnd++;
                }
                String subfName = appFolder.substring(folderStartIndex, segmentEnd);
                // Steps past the separator. After a trailing backslash this equals the length and
                // ends the loop, while two adjacent backslashes yield a segment with an empty
                // name.
                folderStartIndex = segmentEnd + 1;
                boolean found = false;
                Vector subFolders = parent.folders;
                if (subFolders != null) {
                    for (Enumeration subFoldersEnum = subFolders.elements(); subFoldersEnum.hasMoreElements();) {
                        FolderNode subF = (FolderNode) subFoldersEnum.nextElement();
                        // Matching ignores case, so Tools and tools share one node, named by
                        // whichever path created it first.
                        if (subfName.equalsIgnoreCase(subF.folderName)) {
                            parent = subF;
                            found = true;
                            break;
                        }
                    }
                } else {
                    // First subfolder for this node; found stays false, so a new node is created
                    // below.
                    parent.folders = new Vector();
                }
                FolderNode subF;
                if (!found) {
                    subF = new FolderNode();
                    subF.folderName = subfName;
                    subF.parentFolder = parent;
                    parent.folders.addElement(subF);
                    // Re-sorting on every insert keeps each subfolder list in name order.
                    sortFoldersVector(parent.folders);
                    parent = subF;
                }
            }
            parent.numContainedApps += 1;
            if (parent.apps == null) parent.apps = new Vector();
            parent.apps.addElement(app);
        }
        sortFolders(rootFolder);
    }

    /**
     * Recurses depth-first so the apps of every node end up sorted.
     */
    private void sortFolders(FolderNode f) {
        if (f.folders != null) for (int i = 0; i < f.folders.size(); i++) sortFolders((FolderNode) f.folders.elementAt(i));
        if (f.apps != null) sortAppsVector(f.apps);
    }

    /**
     * Resolves a backslash path to its node, matching each segment case-insensitively against the
     * current node's subfolders. Returns the root for an empty path and null as soon as a segment
     * has no match. folderName must not be null, since its length is read at once.
     */
    private FolderNode findFolder(String folderName) {
        int folderStartIndex = 0;
        FolderNode lookInFolder = rootFolder;
        int folderNameStrlen = folderName.length();
        // folder paths are separated by backslashes; a leading one is skipped
        if ((folderNameStrlen > 0) && (folderName.charAt(0) == '\\')) folderStartIndex = 1;
        while (folderStartIndex < folderNameStrlen) {
            int segmentEnd = folderStartIndex;
            while ((segmentEnd < folderNameStrlen) && (folderName.charAt(segmentEnd) != '\\')) segmentEnd++;
            String subfolderName = folderName.substring(folderStartIndex, segmentEnd);
            folderStartIndex = segmentEnd + 1;
            if (lookInFolder.folders != null) {
                FolderNode potentialResult = null;
                Enumeration foldersEnum = lookInFolder.folders.elements();
                while (potentialResult == null && foldersEnum.hasMoreElements()) {
                    FolderNode potentialFolder = (FolderNode) foldersEnum.nextElement();
                    if (subfolderName.equalsIgnoreCase(potentialFolder.folderName)) {
                        potentialResult = potentialFolder;
                        lookInFolder = potentialFolder;
                    }
                }
                // No subfolder matched this segment, so the whole path is unknown.
                if (potentialResult == null) lookInFolder = null;
            } else lookInFolder = null;
            if (lookInFolder == null) break;
        }
        return lookInFolder;
    }

    /**
     * Shared body of nextApp and hasMoreApps. A repeat call with the same path (ignoring case)
     * reads at the stored index and moves past it when advance is set. A new path looks the folder
     * up, returns its first app and sets the index to 1 or 0. For a folder holding X and Y,
     * hasMoreApps gives true (index 0), nextApp then gives X and then Y, and a further hasMoreApps
     * sees index 2 and gives false.
     */
    private App searchNextApp(String folderName, boolean advance) {
        App result;
        if ((currentFolderNameForAppEnum != null) && (currentFolderNameForAppEnum.equalsIgnoreCase(folderName))) {
            if ((currentFolderNodeForAppEnum.apps != null) && (currentFolderNodeForAppEnum.apps.size() > currentAppIndexForAppEnum)) result = (App) currentFolderNodeForAppEnum.apps.elementAt(currentAppIndexForAppEnum); else {
                result = null;
            }
            if ((result != null) && (advance)) {
                currentAppIndexForAppEnum += 1;
            }
        } else {
            currentFolderNodeForAppEnum = findFolder(folderName);
            // Unknown path: clearing the stored name makes the next call look the path up again.
            if (currentFolderNodeForAppEnum == null) {
                currentFolderNameForAppEnum = null;
                result = null;
            } else {
                currentFolderNameForAppEnum = folderName;
                // No direct apps: the index is left as it was, and the repeat branch also yields
                // null for this folder.
                if ((currentFolderNodeForAppEnum.apps == null) || (currentFolderNodeForAppEnum.apps.size() < 1)) {
                    result = null;
                } else {
                    if (advance) currentAppIndexForAppEnum = 1; else {
                        currentAppIndexForAppEnum = 0;
                    }
                    result = (App) currentFolderNodeForAppEnum.apps.elementAt(0);
                }
            }
        }
        return result;
    }

    /**
     * Returns the next direct app of the folder in friendly-name order, or null when none remain
     * or the path is unknown.
     */
    public App nextApp(String folderName) {
        return searchNextApp(folderName, true);
    }

    /**
     * Peeks without consuming; on a new path it also places the cursor at the first app.
     */
    public boolean hasMoreApps(String folderName) {
        return searchNextApp(folderName, false) != null;
    }

    /**
     * Counts only apps filed directly in the folder, not in its subfolders; an unknown path gives
     * 0.
     */
    public int getNumApps(String folderName) {
        FolderNode folder = findFolder(folderName);
        int numApps = 0;
        if ((folder != null) && (folder.apps != null)) numApps = folder.apps.size();
        return numApps;
    }

    /**
     * Same cursor scheme as searchNextApp, but yields the sorted names of the direct subfolders of
     * the folder at the path.
     */
    private String searchNextFolder(String folderName, boolean advance) {
        String result;
        if ((currentFolderNameForFolderEnum != null) && (currentFolderNameForFolderEnum.equalsIgnoreCase(folderName))) {
            if ((currentFolderNodeForFolderEnum.folders != null) && (currentFolderNodeForFolderEnum.folders.size() > currentSubfolderIndexForFolderEnum)) result = ((FolderNode) currentFolderNodeForFolderEnum.folders.elementAt(currentSubfolderIndexForFolderEnum)).folderName; else {
                result = null;
            }
            if ((result != null) && (advance)) currentSubfolderIndexForFolderEnum += 1;
        } else {
            currentFolderNodeForFolderEnum = findFolder(folderName);
            if (currentFolderNodeForFolderEnum == null) {
                currentFolderNameForFolderEnum = null;
                result = null;
            } else {
                currentFolderNameForFolderEnum = folderName;
                if ((currentFolderNodeForFolderEnum.folders == null) || (currentFolderNodeForFolderEnum.folders.size() < 1)) {
                    result = null;
                } else {
                    if (advance) currentSubfolderIndexForFolderEnum = 1; else {
                        currentSubfolderIndexForFolderEnum = 0;
                    }
                    result = ((FolderNode) currentFolderNodeForFolderEnum.folders.elementAt(0)).folderName;
                }
            }
        }
        return result;
    }

    public String nextFolder(String folderName) {
        return searchNextFolder(folderName, true);
    }

    public boolean hasMoreFolders(String folderName) {
        return searchNextFolder(folderName, false) != null;
    }

    /**
     * Direct subfolders only; gives 0 for an unknown path or a folder with none.
     */
    public int getNumFolders(String folderName) {
        FolderNode folder = findFolder(folderName);
        int numSubfolders = 0;
        if ((folder != null) && (folder.folders != null)) numSubfolders = folder.folders.size();
        return numSubfolders;
    }

    /**
     * Moves the flat walk to its next app, depth first: a node's own apps come before those of its
     * subfolders, and each node keeps its own app and subfolder positions. When a node is used up,
     * the walk climbs to its parent, whose subfolder position already points past the child, and
     * resumes there. Returns true only when an app was loaded; otherwise currentAppForFlatAppEnum
     * is left null.
     */
    private boolean advanceAppFlat() {
        boolean done = false;
        while (!done) {
            if ((currentFolderNodeForFlatAppEnum.apps != null) && (currentFolderNodeForFlatAppEnum.currentApp < currentFolderNodeForFlatAppEnum.apps.size())) {
                currentAppForFlatAppEnum = ((App) currentFolderNodeForFlatAppEnum.apps.elementAt(currentFolderNodeForFlatAppEnum.currentApp));
                currentFolderNodeForFlatAppEnum.currentApp += 1;
                return true;
            }
            if ((currentFolderNodeForFlatAppEnum.folders != null) && (currentFolderNodeForFlatAppEnum.currentFolder < currentFolderNodeForFlatAppEnum.folders.size())) {
                // The parent's position is raised first, so climbing back resumes at the next
                // sibling; the minus one picks the child just stepped over.
                currentFolderNodeForFlatAppEnum.currentFolder += 1;
                currentFolderNodeForFlatAppEnum = ((FolderNode) currentFolderNodeForFlatAppEnum.folders.elementAt(currentFolderNodeForFlatAppEnum.currentFolder - 1));
                // Entering a subfolder restarts its cursors and clears its start mark, so positions
                // and marks left by an earlier walk are not reused.
                currentFolderNodeForFlatAppEnum.currentApp = 0;
                currentFolderNodeForFlatAppEnum.currentFolder = 0;
                currentFolderNodeForFlatAppEnum.isFlatEnumStart = false;
                continue;
            } else if (currentFolderNodeForFlatAppEnum.isFlatEnumStart) {
                currentAppForFlatAppEnum = null;
                currentFolderNodeForFlatAppEnum.isFlatEnumStart = false;
                break;
            }
            // The walk never climbs above the root.
            if (currentFolderNodeForFlatAppEnum.isRoot) {
                currentAppForFlatAppEnum = null;
                return false;
            }
            currentFolderNodeForFlatAppEnum = currentFolderNodeForFlatAppEnum.parentFolder;
        }
        return false;
    }

    /**
     * Returns the app loaded ahead by the previous step and loads the next one. On a new path it
     * resets that folder's positions, marks it as the start, loads the first app as the result and
     * loads a second app ahead. For folder F with app X and subfolder G holding Y, successive
     * calls give X, Y, then null.
     */
    public App nextAppFlat(String folderName) {
        App result;
        if ((currentFolderNameForFlatAppEnum != null) && (currentFolderNameForFlatAppEnum.equalsIgnoreCase(folderName))) {
            result = currentAppForFlatAppEnum;
            // Once the walk has returned null, it stays exhausted until a different path is asked
            // for.
            if (result != null) advanceAppFlat();
        } else {
            currentFolderNodeForFlatAppEnum = findFolder(folderName);
            if (currentFolderNodeForFlatAppEnum == null) {
                currentFolderNameForFlatAppEnum = null;
                result = null;
            } else {
                currentFolderNameForFlatAppEnum = folderName;
                currentFolderNodeForFlatAppEnum.currentApp = 0;
                currentFolderNodeForFlatAppEnum.currentFolder = 0;
                currentFolderNodeForFlatAppEnum.isFlatEnumStart = true;
                advanceAppFlat();
                result = currentAppForFlatAppEnum;
                advanceAppFlat();
            }
        }
        return result;
    }

    /**
     * Reports whether the look-ahead app exists. On a new path it loads the first app, which a
     * following nextAppFlat for the same path then returns.
     */
    public boolean hasMoreAppsFlat(String folderName) {
        boolean hasMoreApps;
        if ((currentFolderNameForFlatAppEnum != null) && (currentFolderNameForFlatAppEnum.equalsIgnoreCase(folderName))) {
            hasMoreApps = currentAppForFlatAppEnum != null;
        } else {
            currentFolderNodeForFlatAppEnum = findFolder(folderName);
            if (currentFolderNodeForFlatAppEnum == null) {
                currentFolderNameForFlatAppEnum = null;
                hasMoreApps = false;
            } else {
                currentFolderNodeForFlatAppEnum.currentApp = 0;
                currentFolderNodeForFlatAppEnum.currentFolder = 0;
                currentFolderNameForFlatAppEnum = folderName;
                currentFolderNodeForFlatAppEnum.isFlatEnumStart = true;
                hasMoreApps = advanceAppFlat();
            }
        }
        return hasMoreApps;
    }

    /**
     * Uses the count kept while building, so it includes apps at any depth below the folder; an
     * unknown path gives 0.
     */
    public int getNumAppsFlat(String folderName) {
        int numApps = -1;
        FolderNode folder = findFolder(folderName);
        if (folder == null) numApps = 0; else {
            numApps = folder.numContainedApps;
        }
        return numApps;
    }

    /**
     * Selection sort by friendly name using String.compareTo, which is case-sensitive. Each pass
     * swaps the smallest remaining name into place i, so [b, a, c] becomes [a, b, c] after the
     * first pass. The vector passed in always holds at least one app, so n is at least 1 and the
     * loop ends after n - 1 passes.
     */
    private void sortAppsVector(Vector v) {
        int n = v.size();
        for (int i = 0; i != n - 1; i++) {
            int min = i;
            for (int j = i + 1; j < v.size(); j++) if (((App) v.elementAt(j)).getFriendlyName().compareTo(((App) v.elementAt(min)).getFriendlyName()) < 0) min = j;
            if (min != i) {
                Object t = v.elementAt(min);
                v.setElementAt(v.elementAt(i), min);
                v.setElementAt(t, i);
            }
        }
    }

    /**
     * Same selection sort on folder names. Ordering is case-sensitive while lookups ignore case,
     * so Zeta sorts before alpha because upper-case letters compare lower. It is called right
     * after an insert, so the vector is never empty.
     */
    private void sortFoldersVector(Vector v) {
        int n = v.size();
        for (int i = 0; i != n - 1; i++) {
            int min = i;
            for (int j = i + 1; j < v.size(); j++) if (((FolderNode) v.elementAt(j)).folderName.compareTo(((FolderNode) v.elementAt(min)).folderName) < 0) min = j;
            if (min != i) {
                Object t = v.elementAt(min);
                v.setElementAt(v.elementAt(i), min);
                v.setElementAt(t, i);
            }
        }
    }
}

/*
 * Builds an AppEnumerator over six apps and checks that they fold into one tree: a root holding
 * Notepad and Calc, Graphics, and Office with a Tools subfolder. Their folder paths differ in
 * case, in leading and trailing backslashes, and in being empty or unset. Both tests also walk the
 * cursors, which keep a separate position for each folder and for each flat walk.
 */
package com.pelvaro.wing.core.xmlclient.types;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.Test;

public class AppEnumeratorTest {

    private static App app(String name, String folder) {
        App app = new App(name, name, null, null, null, null);
        AppSettings settings = new AppSettings();
        // Calc is given no folder at all, yet it still counts as a root app, like Notepad with its
        // empty folder.
        if (folder != null) settings.setFolder(folder);
        app.applySettings(settings);
        return app;
    }

    private static AppEnumerator enumerator() {
        Vector apps = new Vector();
        apps.addElement(app("Word", "\\Office"));
        apps.addElement(app("Notepad", ""));
        apps.addElement(app("Visio", "office\\Tools\\"));
        apps.addElement(app("Paint", "Graphics"));
        apps.addElement(app("Excel", "OFFICE"));
        apps.addElement(app("Calc", null));
        return new AppDataList(apps, true).getAppEnumerator();
    }

    @Test
    public void buildsTheFolderTreeFromBackslashPaths() {
        AppEnumerator e = enumerator();
        // The root folders are Graphics and Office; the three spellings of Office count once.
        assertEquals(2, e.getNumFolders(""));
        assertEquals(1, e.getNumFolders("\\office"));
        assertEquals(2, e.getNumApps(""));
        assertEquals(2, e.getNumApps("Office"));
        assertEquals(1, e.getNumApps("OFFICE\\tools"));
        // Flat counts include subfolders: 6 at the root, and Word, Excel and Visio under Office.
        assertEquals(6, e.getNumAppsFlat("\\"));
        assertEquals(3, e.getNumAppsFlat("office"));
        assertEquals(0, e.getNumAppsFlat("Office\\None"));
        assertNull(e.nextApp("None"));

        // Folders come out in name order, and once they are exhausted nextFolder gives null
        // instead of starting over.
        assertEquals("Graphics", e.nextFolder(""));
        assertTrue(e.hasMoreFolders(""));
        assertEquals("Office", e.nextFolder(""));
        assertFalse(e.hasMoreFolders(""));
        assertNull(e.nextFolder(""));
        assertEquals("Tools", e.nextFolder("Office"));
    }

    @Test
    public void walksPerFolderAndFlatInNameOrder() {
        AppEnumerator e = enumerator();
        assertTrue(e.hasMoreApps("office"));
        List<String> seen = new ArrayList<String>();
        while (e.hasMoreApps("Office")) seen.add(e.nextApp("OFFICE").getName());
        assertEquals(Arrays.asList("Excel", "Word"), seen);
        assertNull(e.nextApp("Office"));
        // Walking Office to its end left the root cursor untouched, so the root still starts at
        // Calc.
        assertEquals("Calc", e.nextApp("").getName());

        seen.clear();
        // The size guard stops the loop if the walk never returns null. The flat order lists root
        // apps by name, then each folder's apps before its subfolders: Graphics, then Office, then
        // Office\Tools.
        for (App a = e.nextAppFlat(""); a != null && seen.size() < 10; a = e.nextAppFlat("")) seen.add(a.getName());
        assertEquals(Arrays.asList("Calc", "Notepad", "Paint", "Excel", "Word", "Visio"), seen);

        seen.clear();
        assertTrue(e.hasMoreAppsFlat("Office"));
        while (e.hasMoreAppsFlat("office") && seen.size() < 10) seen.add(e.nextAppFlat("OFFICE").getName());
        assertEquals(Arrays.asList("Excel", "Word", "Visio"), seen);
        assertFalse(e.hasMoreAppsFlat("Graphics\\x"));
    }
}

/*
 * Checks PermissionsGroupGenerate's merging of permission arrays, which keeps argument order and
 * returns a single group as the same array object. It also checks the main method, which writes
 * one uses-permission line for each of the 24 names, grouped with comment lines, into a text file
 * under the directory E:\.
 */
package io.dcloud.uniplugin.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PermissionsGroupGenerateTest {
    @Test
    public void mergesGroupsInOrderAndKeepsASingleGroup() {
        String[] merged = PermissionsGroupGenerate.margePermissionsToArray(PermissionsGroups.PERMISSIONS_CAMERA, PermissionsGroups.PERMISSIONS_STORAGE);
        assertArrayEquals(new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, merged);
        assertEquals(Arrays.asList(merged), PermissionsGroupGenerate.margePermissionsToList(PermissionsGroups.PERMISSIONS_CAMERA, PermissionsGroups.PERMISSIONS_STORAGE));
        // assertSame requires a lone array to be returned as it is rather than copied, so writing
        // into the result also writes into PermissionsGroups.
        assertSame(PermissionsGroups.PERMISSIONS_SMS, PermissionsGroupGenerate.margePermissionsToArray(PermissionsGroups.PERMISSIONS_SMS));
    }

    @Test
    public void mainWritesTheUsesPermissionLinesOfAllGroups() throws Exception {
        // On Windows this is the root of drive E. Elsewhere the name is relative to the working
        // directory, and mkdir creates it there.
        File dir = new File("E:\\");
        File file = new File(dir, "PermissionsGroupGenerate.txt");
        dir.mkdir();
        try {
            PermissionsGroupGenerate.main(new String[0]);
            List<String> lines = Files.readAllLines(file.toPath());
            // a header, a comment line for each of the nine groups, 24 permissions, a footer
            assertEquals(35, lines.size());
            assertTrue(lines.get(0).contains("高危权限开始") && lines.get(34).contains("高危权限结束"));
            // Index 1 holds the first group's comment line and index 2 the calendar group's first
            // permission, so each comment line precedes its group. Index 33, just before the
            // footer, is the last storage entry.
            assertEquals("    <!--权限组-->", lines.get(1));
            assertEquals("    <uses-permission android:name=\"android.permission.READ_CALENDAR\"/>", lines.get(2));
            assertEquals("    <uses-permission android:name=\"android.permission.WRITE_EXTERNAL_STORAGE\"/>", lines.get(33));
        } finally {
            // The file is deleted first because File.delete only removes an empty directory.
            file.delete();
            dir.delete();
        }
    }
}

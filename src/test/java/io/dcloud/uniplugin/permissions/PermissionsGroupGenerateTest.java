package io.dcloud.uniplugin.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

public class PermissionsGroupGenerateTest {
    @Test
    public void mergesGroupsInOrderAndKeepsASingleGroup() {
        String[] merged = PermissionsGroupGenerate.margePermissionsToArray(PermissionsGroups.PERMISSIONS_CAMERA, PermissionsGroups.PERMISSIONS_STORAGE);
        assertArrayEquals(new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, merged);
        assertEquals(Arrays.asList(merged), PermissionsGroupGenerate.margePermissionsToList(PermissionsGroups.PERMISSIONS_CAMERA, PermissionsGroups.PERMISSIONS_STORAGE));
        assertSame(PermissionsGroups.PERMISSIONS_SMS, PermissionsGroupGenerate.margePermissionsToArray(PermissionsGroups.PERMISSIONS_SMS));
    }
}

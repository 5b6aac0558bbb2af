/*
 * Builds manifest permission entries and merges permission groups. main passes nine
 * PermissionsGroups arrays to writeToFile, which wraps each group's names in uses-permission tags
 * under a group comment, places them between start and end marker lines, and overwrites a text
 * file on the E drive root. The two merge helpers flatten any number of group arrays into one
 * array or one list, keeping order and duplicates.
 */
package io.dcloud.uniplugin.permissions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionsGroupGenerate {
    public static void main(String[] args) {
        writeToFile(PermissionsGroups.PERMISSIONS_CALENDAR, PermissionsGroups.PERMISSIONS_CAMERA,
                PermissionsGroups.PERMISSIONS_CONTACTS, PermissionsGroups.PERMISSIONS_LOCATION,
                PermissionsGroups.PERMISSIONS_MICROPHONE, PermissionsGroups.PERMISSIONS_PHONE,
                PermissionsGroups.PERMISSIONS_SENSORS, PermissionsGroups.PERMISSIONS_SMS,
                PermissionsGroups.PERMISSIONS_STORAGE);
    }

    private static void writeToFile(String[]... args) {
        FileWriter fileWriter;
        // The file is created if missing, then the FileWriter opened with append set to false
        // replaces any existing content.
        File file = new File("E:\\", "PermissionsGroupGenerate.txt");
        try {
            if (!file.exists()) {
                boolean newFile = file.createNewFile();
                System.out.println(newFile);
            }
            StringBuilder builder = new StringBuilder();
            builder.append("    <!-- /////////////////////////////////////////////高危权限开始////////////////////////////////////////////// -->\n");
            for (String[] arg : args) {
                builder.append("    <!--权限组-->\n");
                for (String s : arg) {
                    builder.append("    <uses-permission android:name=\"");
                    builder.append(s);
                    builder.append("\"/>\n");
                }
            }
            builder.append("    <!-- /////////////////////////////////////////////高危权限结束////////////////////////////////////////////// -->\n");
            fileWriter = new FileWriter(file.getAbsolutePath(), false);
            fileWriter.write(builder.toString());
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 合并权限组
     */
    public static String[] margePermissionsToArray(String[]... args) {
        // With one group, that same array is returned rather than a copy; at least one group is
        // needed, since args[0] is read.
        if (!(args.length > 1)) {
            return args[0];
        }
        List<String> list = new ArrayList<>();
        for (String[] arg : args) {
            list.addAll(Arrays.asList(arg));
        }
        // For groups {A,B} and {B} the result is {A,B,B}, as duplicates are not removed.
        String[] permissions = new String[list.size()];
        list.toArray(permissions);
        return permissions;
    }

    /**
     * 合并权限组
     */
    public static List<String> margePermissionsToList(String[]... args) {
        List<String> list = new ArrayList<>();
        for (String[] arg : args) {
            list.addAll(Arrays.asList(arg));
        }
        return list;
    }
}

/*
 * Lists Android's dangerous permission names as nine public string arrays, one per permission
 * group and 24 names in all. Callers pass one or more of these arrays to PermissionsGroupGenerate,
 * which merges them in the order given.
 */
package io.dcloud.uniplugin.permissions;

/**
 * 危险权限组，每组为该组内的 android.permission 权限名
 */
public class PermissionsGroups {
    public static final String[] PERMISSIONS_CALENDAR = {
            "android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR"};

    public static final String[] PERMISSIONS_CAMERA = {
            "android.permission.CAMERA"};

    public static final String[] PERMISSIONS_CONTACTS = {
            "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS",
            "android.permission.GET_ACCOUNTS"};

    public static final String[] PERMISSIONS_LOCATION = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"};

    public static final String[] PERMISSIONS_MICROPHONE = {
            "android.permission.RECORD_AUDIO"};

    /**
     * The phone group holds seven names, and one of them lies under com.android.voicemail rather
     * than android.permission.
     */
    public static final String[] PERMISSIONS_PHONE = {
            "android.permission.READ_PHONE_STATE",
            "android.permission.CALL_PHONE",
            "android.permission.READ_CALL_LOG",
            "android.permission.WRITE_CALL_LOG",
            "com.android.voicemail.permission.ADD_VOICEMAIL",
            "android.permission.USE_SIP",
            "android.permission.PROCESS_OUTGOING_CALLS"};

    public static final String[] PERMISSIONS_SENSORS = {
            "android.permission.BODY_SENSORS"};

    public static final String[] PERMISSIONS_SMS = {
            "android.permission.SEND_SMS",
            "android.permission.RECEIVE_SMS",
            "android.permission.READ_SMS",
            "android.permission.RECEIVE_WAP_PUSH",
            "android.permission.RECEIVE_MMS"};

    /**
     * Storage is listed last, and WRITE_EXTERNAL_STORAGE is its last entry, which the generator
     * test expects as the final uses-permission line before the footer.
     */
    public static final String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
}

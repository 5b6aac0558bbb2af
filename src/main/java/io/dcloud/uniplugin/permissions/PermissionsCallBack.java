/*
 * Callbacks for the outcome of a permission request, each passed the caller's data of type P.
 */
package io.dcloud.uniplugin.permissions;

public interface PermissionsCallBack<P> {
    /**
     * 权限被授予回调
     */
    void onPermissionGranted(P data);

    /**
     * 权限被拒绝的回调—ShouldShowRequestPermissionRationale
     */
    void onPermissionDeniedShouldShowRationale(P data);

    /**
     * 权限被拒绝到不在询问的回调
     */
    void onPermissionDeniedAndNeverAskAgain(P data);

}

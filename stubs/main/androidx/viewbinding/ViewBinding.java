/*
 * Stand-in for androidx.databinding:viewbinding (not served by any registry): the type that
 * PermissionX's generated dialog bindings implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}

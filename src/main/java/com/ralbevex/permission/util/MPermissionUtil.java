/*
 * Formats permission names for messages, dropping each package prefix.
 */
package com.ralbevex.permission.util;

import java.util.List;

public class MPermissionUtil {

    /**
     * The permissions' short names for a message, e.g. "[RECORD_AUDIO, READ_PHONE_STATE]".
     */
    public static String toString(List<String> permissions) {
        StringBuilder sb = new StringBuilder("[");
        if (permissions != null) {
            for (String permission : permissions) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                // With no dot, lastIndexOf gives -1 and the whole name is kept;
                // "android.permission.CAMERA" becomes "CAMERA".
                sb.append(permission.substring(permission.lastIndexOf('.') + 1));
            }
        }
        return sb.append("]").toString();
    }
}

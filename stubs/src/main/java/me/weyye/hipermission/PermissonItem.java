// Stand-in for the HiPermission library (me.weyye.hipermission): one permission to ask for, with its label and icon.
package me.weyye.hipermission;

public class PermissonItem {

    final String permission;
    final String name;
    final int iconRes;

    public PermissonItem(String permission, String name, int iconRes) {
        this.permission = permission;
        this.name = name;
        this.iconRes = iconRes;
    }

    public PermissonItem(String permission) {
        this(permission, null, 0);
    }
}

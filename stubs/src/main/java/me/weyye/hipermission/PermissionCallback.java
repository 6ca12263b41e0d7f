// Stand-in for the HiPermission library (me.weyye.hipermission): the outcome of a permission request.
package me.weyye.hipermission;

public interface PermissionCallback {

    void onClose();

    void onFinish();

    void onDeny(String permission, int position);

    void onGuarantee(String permission, int position);
}

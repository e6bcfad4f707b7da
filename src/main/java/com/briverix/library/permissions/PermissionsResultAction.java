package com.briverix.library.permissions;

/**
 * 权限申请结果的回调，每个权限回调一次
 */
public abstract class PermissionsResultAction {

    /**
     * 已授予
     */
    public abstract void onGranted(String permission);

    /**
     * 被拒绝（还可以再次申请）
     */
    public abstract void onDenied(String permission);

    /**
     * 被拒绝且勾选了不再询问
     */
    public abstract void onNeverAskAgain(String permission);
}

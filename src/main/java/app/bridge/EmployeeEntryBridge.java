/*
 * Opens a staff session at the local server's employee page. The entry check runs first, and then
 * the activity must be alive, the local server running and multi-profile supported; if any of
 * these fails, a SecurityException is thrown and nothing opens.
 */
package app.bridge;

import com.jalvalia.mobile.MainActivity;

public final class EmployeeEntryBridge {
    public final MainActivity activity;

    public EmployeeEntryBridge(MainActivity activity) {
        this.activity = activity;
    }

    public void openEmployeeEntry(String account, String mode, String password) {
        DelegateSession.checkEntry(account, mode);
        if (activity.isActivityAlive()) {
            LocalUiServer server = activity.localServer;
            if (server != null && server.isRunning() && DeviceBindingBridge.isMultiProfileSupported()) {
                activity.openStaffSession(activity.localServer.localUrl() + "employee", account, mode,
                        password);
                return;
            }
        }
        throw new SecurityException("本机独立人员入口暂不可用，请更新 WebView 后重试");
    }
}

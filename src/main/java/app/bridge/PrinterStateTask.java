/*
 * Checks, for one manager generation, whether a scan or a connection attempt is still unfinished.
 * Both modes act under the manager lock, and only when the generation still matches, so a task
 * from an older attempt does nothing. Mode 0 ends a scan that is still in "scanning". Any other
 * mode fails a connection that is still "connecting" with a timeout message.
 */
package app.bridge;

public final class PrinterStateTask implements Runnable {
    public final int mode;
    public final PrinterConnectionManager manager;
    public final long generation;

    public PrinterStateTask(PrinterConnectionManager manager, long generation, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                synchronized (manager) {
                    if (generation == manager.generation && manager.state.equals("scanning")) {
                        // The status message is set after the reset and is chosen from the devices
                        // map. An empty map gives the first message. If any entry passes
                        // ModePredicate(0), meaning it has discovered set, the second message is
                        // used. Otherwise the third is used: for example, two entries that both
                        // have discovered false.
                        manager.resetConnection();
                        manager.statusMessage = manager.devices.isEmpty()
                                ? "未发现打印机，请检查打印机蓝牙是否开启"
                                : manager.devices.values().stream().anyMatch(new ModePredicate(0))
                                ? "搜索完成，请选择打印机并核对型号"
                                : "附近未搜索到打印机；已配对设备不代表当前在附近";
                    }
                }
                return;
            }
            default: {
                synchronized (manager) {
                    if (generation == manager.generation && manager.state.equals("connecting")) {
                        manager.fail(generation, "连接超时，请检查设备后重试");
                    }
                }
                return;
            }
        }
    }
}

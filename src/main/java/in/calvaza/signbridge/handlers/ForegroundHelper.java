package in.calvaza.signbridge.handlers;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Brings the SignBridge process to the foreground on Windows so that CSP-driven
 * PIN and consent dialogs appear on top of other windows.
 *
 * <p>Strategy:
 * <ol>
 *   <li>A dedicated UI thread runs a Windows GetMessage/DispatchMessage pump
 *       and owns a tiny, invisible, {@code WS_EX_TOPMOST} helper window.</li>
 *   <li>Before a signing operation, {@link #bringToForeground()} attaches the
 *       calling thread's input to the currently-foreground thread via
 *       {@code AttachThreadInput}, then calls {@code SetForegroundWindow} on
 *       the TOPMOST helper and detaches again afterwards.</li>
 * </ol>
 *
 * <p>The window is sized 1×1 and positioned at screen center, and it is
 * flagged {@code WS_EX_LAYERED} with alpha 0 so it stays invisible.
 *
 * <p>All entry points are <b>best-effort</b>: any failure (JNA not available,
 * non-Windows host, restricted Win32 permissions) is logged and swallowed so
 * that signing operations continue to run.
 */
public final class ForegroundHelper {

    /**
     * Matches any OS name containing "win" in lower case; every entry point returns early when
     * this is false.
     */
    private static final boolean IS_WINDOWS =
            System.getProperty("os.name", "").toLowerCase().contains("win");

    private static final int WS_EX_TOPMOST    = 0x00000008;
    private static final int WS_EX_TOOLWINDOW = 0x00000080;
    private static final int WS_EX_LAYERED    = 0x00080000;
    private static final int WS_EX_NOACTIVATE = 0x08000000;
    private static final int LWA_ALPHA        = 0x00000002;
    private static final int SM_CXSCREEN      = 0;
    private static final int SM_CYSCREEN      = 1;

    private static final WinDef.HWND HWND_TOPMOST =
            new WinDef.HWND(Pointer.createConstant(-1));

    /**
     * Set once and never cleared, so a failed first attempt is never retried; later calls see a
     * null helperHwnd and return.
     */
    private static volatile boolean    attempted   = false;
    private static volatile WinDef.HWND helperHwnd;
    private static volatile int        helperX;
    private static volatile int        helperY;
    private static volatile Thread     uiThread;

    private ForegroundHelper() {}

    /**
     * Lazily starts the UI thread and creates the helper window. Safe to call
     * multiple times. No-op on non-Windows platforms.
     */
    public static synchronized void initialize() {
        // Synchronized plus the attempted flag means at most one UI thread is ever started, even
        // if several callers race here.
        if (!IS_WINDOWS || attempted) return;
        attempted = true;

        try {
            CountDownLatch ready = new CountDownLatch(1);
            Thread t = new Thread(() -> runUiThread(ready), "SignBridge-UI");
            t.setDaemon(true);
            t.start();
            // Published before waiting so the thread reference exists even when the window takes
            // longer than the wait below.
            uiThread = t;
            // Wait briefly for window creation so the first call to
            // bringToForeground() has a valid handle.
            boolean created = ready.await(2, TimeUnit.SECONDS);
            if (!created) {
                System.err.println("[ForegroundHelper] UI thread did not report helper "
                        + "window ready within 2s; continuing anyway");
            }
        } catch (Throwable ex) {
            System.err.println("[ForegroundHelper] Initialization failed: "
                    + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    /**
     * Every exit path counts the latch down so initialize() never waits the full 2s for a thread
     * that has already given up.
     */
    private static void runUiThread(CountDownLatch ready) {
        try {
            WinDef.HWND hwnd = createHelperWindow();
            if (hwnd == null) {
                System.err.println("[ForegroundHelper] UI thread: failed to create "
                        + "helper window; CSP dialogs may fail to appear");
                ready.countDown();
                return;
            }
            // Stored before countDown so a caller released by the latch already sees the handle
            // through the volatile field.
            helperHwnd = hwnd;
            System.err.println("[ForegroundHelper] UI thread: helper hwnd=" + hwnd
                    + " pos=(" + helperX + "," + helperY + ") — entering message pump");
            System.err.flush();
            ready.countDown();

            WinUser.MSG msg = new WinUser.MSG();
            while (true) {
                // A window belongs to the thread that created it, so this thread must keep pumping
                // messages or the helper stops responding.
                int rc = User32.INSTANCE.GetMessage(msg, null, 0, 0);
                if (rc == 0) {
                    System.err.println("[ForegroundHelper] UI thread: WM_QUIT "
                            + "received, exiting message pump");
                    return;
                }
                // -1 is an error, not WM_QUIT; the loop keeps going instead of exiting, so only a
                // 0 result ends the pump.
                if (rc == -1) {
                    int err = Kernel32.INSTANCE.GetLastError();
                    System.err.println("[ForegroundHelper] UI thread: GetMessage "
                            + "error=" + err + ", continuing");
                    continue;
                }
                User32.INSTANCE.TranslateMessage(msg);
                User32.INSTANCE.DispatchMessage(msg);
            }
        } catch (Throwable t) {
            System.err.println("[ForegroundHelper] UI thread crashed: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            t.printStackTrace(System.err);
            ready.countDown();
        }
    }

    private static WinDef.HWND createHelperWindow() {
        try {
            int screenW = User32.INSTANCE.GetSystemMetrics(SM_CXSCREEN);
            int screenH = User32.INSTANCE.GetSystemMetrics(SM_CYSCREEN);
            // Falls back to 1920x1080 when metrics are unavailable, which puts the helper at (960,
            // 540).
            if (screenW <= 0 || screenH <= 0) {
                screenW = 1920;
                screenH = 1080;
            }
            helperX = screenW / 2;
            helperY = screenH / 2;

            WinDef.HINSTANCE hInstance =
                    Kernel32.INSTANCE.GetModuleHandle(null);

            // TOPMOST keeps it above normal windows, TOOLWINDOW keeps it off the taskbar, LAYERED
            // allows alpha 0 and NOACTIVATE stops clicks from activating it.
            int exStyle = WS_EX_TOPMOST | WS_EX_TOOLWINDOW
                    | WS_EX_LAYERED | WS_EX_NOACTIVATE;

            WinDef.HWND hwnd = User32.INSTANCE.CreateWindowEx(
                    exStyle,
                    "STATIC",
                    "SignBridgeForegroundHelper",
                    WinUser.WS_POPUP,
                    helperX, helperY, 1, 1,
                    null, null, hInstance, null);
            if (hwnd == null) {
                System.err.println("[ForegroundHelper] CreateWindowEx failed");
                return null;
            }

            // Alpha 0 with LWA_ALPHA makes the 1x1 window fully transparent; a failure here is
            // logged but the window is still used.
            boolean layered = User32.INSTANCE.SetLayeredWindowAttributes(
                    hwnd, 0, (byte) 0, LWA_ALPHA);
            if (!layered) {
                System.err.println("[ForegroundHelper] SetLayeredWindowAttributes "
                        + "failed; helper window may be faintly visible");
            }

            User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_SHOWNA);
            User32.INSTANCE.SetWindowPos(hwnd, HWND_TOPMOST,
                    helperX, helperY, 1, 1,
                    WinUser.SWP_SHOWWINDOW);
            return hwnd;
        } catch (Throwable t) {
            System.err.println("[ForegroundHelper] createHelperWindow failed: "
                    + t.getMessage());
            return null;
        }
    }

    /**
     * Attempts to bring this process's helper window to the foreground so that
     * any subsequent modal dialog launched by a CSP surfaces on top of other
     * windows. Best-effort — failures are only logged.
     */
    public static void bringToForeground() {
        if (!IS_WINDOWS) return;

        // Lazy start for callers that never ran initialize(); this can block up to 2s on the first
        // call.
        if (helperHwnd == null) {
            initialize();
        }
        WinDef.HWND hwnd = helperHwnd;
        if (hwnd == null) return;

        logStep("bringToForeground START hwnd=" + hwnd
                + " pos=(" + helperX + "," + helperY + ")");

        try {
            WinDef.HWND foreground = User32.INSTANCE.GetForegroundWindow();
            int currentThreadId = Kernel32.INSTANCE.GetCurrentThreadId();
            int foregroundThreadId = 0;
            boolean attached = false;

            // No foreground window means nothing to attach to, so SetForegroundWindow is tried
            // without attached input.
            if (foreground != null) {
                foregroundThreadId = User32.INSTANCE.GetWindowThreadProcessId(
                        foreground, null);
                // Attaching a thread to itself is skipped; attached stays false so no detach is
                // attempted later.
                if (foregroundThreadId != 0
                        && foregroundThreadId != currentThreadId) {
                    attached = User32.INSTANCE.AttachThreadInput(
                            new WinDef.DWORD(currentThreadId),
                            new WinDef.DWORD(foregroundThreadId),
                            true);
                    logStep("AttachThreadInput(current=" + currentThreadId
                            + " -> foreground=" + foregroundThreadId + ") = "
                            + attached);
                }
            }

            // Re-shows and re-raises on every call because other topmost windows may have moved
            // above the helper since creation.
            try {
                User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_SHOWNA);
                User32.INSTANCE.SetWindowPos(hwnd, HWND_TOPMOST,
                        helperX, helperY, 1, 1,
                        WinUser.SWP_SHOWWINDOW);
                User32.INSTANCE.BringWindowToTop(hwnd);
                boolean activated = User32.INSTANCE.SetForegroundWindow(hwnd);
                User32.INSTANCE.SetFocus(hwnd);
                logStep("SetForegroundWindow returned " + activated);
                if (!activated) {
                    System.err.println("[ForegroundHelper] SetForegroundWindow "
                            + "returned false; CSP dialog may not surface");
                }
            } finally {
                // Detach runs in finally so the two threads' input stays linked only for this
                // call, even if a User32 call throws.
                if (attached) {
                    User32.INSTANCE.AttachThreadInput(
                            new WinDef.DWORD(currentThreadId),
                            new WinDef.DWORD(foregroundThreadId),
                            false);
                }
            }
        } catch (Throwable t) {
            System.err.println("[ForegroundHelper] bringToForeground failed: "
                    + t.getMessage());
        }
        // Logged after the catch, so END appears whether or not the attempt failed.
        logStep("bringToForeground END");
    }

    private static void logStep(String msg) {
        System.err.println("[ForegroundHelper] " + msg);
        System.err.flush();
    }
}

/*
 * Probes the desktop icon cell size once per process on a daemon thread and caches it for callers
 * that poll spacing(). The PowerShell helper prints a number pair, and the last pair in the output
 * is divided by the default screen's horizontal scale factor. The two volatile flags are the only
 * shared state, and refreshAsync is synchronized so that concurrent first calls start just one
 * thread.
 */
package ui

import java.awt.GraphicsEnvironment
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Resolves the desktop icon grid cell size, divided by the screen scale:
 * the icon spacing from the shell (SHELLDLL_DefView -> SysListView32 ICON_SPACING)
 * via a one-shot PowerShell, falling back to the system metrics (SPI_ICONHORIZONTALSPACING).
 *
 * The probe runs on a background thread; [spacing] returns the cached value
 * (null until resolved) and starts the probe on first use.
 */
object DesktopGrid {
    /**
     * Width and height after scaling; this stays null until a probe succeeds, and it stays null
     * for good after a failed probe because nothing resets started.
     */
    @Volatile private var cached: Pair<Float, Float>? = null
    @Volatile private var started = false

    /**
     * The unsynchronized check of started is only a shortcut, since refreshAsync checks the flag
     * again under its lock.
     */
    fun spacing(): Pair<Float, Float>? {
        if (!started) refreshAsync()
        return cached
    }

    @Synchronized
    fun refreshAsync() {
        if (started) return
        started = true
        Thread {
            try {
                val script = """
Add-Type -TypeDefinition @'
using System; using System.Runtime.InteropServices;
public static class WircGrid {
  [DllImport("user32.dll", CharSet=CharSet.Unicode)] static extern IntPtr FindWindow(string c, string n);
  [DllImport("user32.dll", CharSet=CharSet.Unicode)] static extern IntPtr FindWindowEx(IntPtr p, IntPtr a, string c, string n);
  [DllImport("user32.dll")] static extern IntPtr SendMessage(IntPtr h, int m, IntPtr w, IntPtr l);
  [DllImport("user32.dll")] static extern bool SystemParametersInfo(uint a, uint p, out int v, uint i);
  public static string Get() {
    IntPtr dv = FindWindowEx(FindWindow("Progman", null), IntPtr.Zero, "SHELLDLL_DefView", null);
    IntPtr w = IntPtr.Zero;
    while (dv == IntPtr.Zero) { w = FindWindowEx(IntPtr.Zero, w, "WorkerW", null); if (w == IntPtr.Zero) break; dv = FindWindowEx(w, IntPtr.Zero, "SHELLDLL_DefView", null); }
    IntPtr lv = dv == IntPtr.Zero ? IntPtr.Zero : FindWindowEx(dv, IntPtr.Zero, "SysListView32", null);
    if (lv != IntPtr.Zero) { long r = SendMessage(lv, 0x1033, IntPtr.Zero, IntPtr.Zero).ToInt64(); long cx = r & 0xFFFF, cy = (r >> 16) & 0xFFFF; if (cx > 0 && cy > 0) return cx + "," + cy; }
    int sx, sy; SystemParametersInfo(0x000D, 0, out sx, 0); SystemParametersInfo(0x0018, 0, out sy, 0);
    return sx + "," + sy;
  }
}
'@
[WircGrid]::Get()
                """.trimIndent()
                // PowerShell's -EncodedCommand expects Base64 of UTF-16LE text, which avoids
                // quoting the multi-line script on the command line.
                val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
                val proc = ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded)
                    .redirectErrorStream(true).start()
                // Reads until the process closes its output; stderr is merged into it, so error
                // text can come before the numbers.
                val out = proc.inputStream.bufferedReader().readText()
                proc.waitFor(30, TimeUnit.SECONDS)
                // Takes the last digits,digits match so that earlier merged output is skipped;
                // with no match the thread ends and cached stays null.
                val nums = Regex("""(\d+),(\d+)""").findAll(out).lastOrNull() ?: return@Thread
                val pw = nums.groupValues[1].toFloat(); val ph = nums.groupValues[2].toFloat()
                val scale = try {
                    GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .defaultScreenDevice.defaultConfiguration.defaultTransform.scaleX.toFloat()
                } catch (_: Exception) { 1f }
                // Example: output 96,120 at scale 1.5 gives 64 to 80; a scale below 0.5 is clamped
                // to 0.5, so the values are at most doubled.
                val s = scale.coerceAtLeast(0.5f)
                // The check uses the raw pair before scaling, so a pair with either side of 8 or
                // less is dropped and cached is left unchanged.
                if (pw > 8f && ph > 8f) cached = pw / s to ph / s
            } catch (_: Exception) {}
        }.apply { isDaemon = true; name = "wIRC desktop grid" }.start()
    }
}

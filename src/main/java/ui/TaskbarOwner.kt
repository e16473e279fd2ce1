package ui

import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import java.awt.Frame

/** Native window handle of an AWT Frame that is never shown, created on first use. */
internal object TaskbarOwner {
    val hwnd: WinDef.HWND by lazy {
        val frame = Frame()
        // addNotify creates the native peer, so a handle exists without showing.
        frame.addNotify()
        WinDef.HWND(Native.getComponentPointer(frame))
    }
}

package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/**
 * Provides the selectable font list for the settings dialog.
 * - Monospace: always present as the built-in fallback.
 * - System extras: Segoe UI / Tahoma / Tw Cen MT, when found in the Windows font folders.
 * - Bundled extras: Nunito / Quicksand / Varela Round, loaded from the "fonts/" resources.
 */
object AppFonts {
    const val DEFAULT_ID = "monospace"

    // System-wide and per-user Windows font folders.
    private val fontDirs: List<File> = buildList {
        // An unset WINDIR falls back to the usual path. An unset LOCALAPPDATA skips the per-user
        // folder.
        add(File(System.getenv("WINDIR") ?: "C:\\Windows", "Fonts"))
        System.getenv("LOCALAPPDATA")?.let { add(File(it, "Microsoft\\Windows\\Fonts")) }
    }

    /** All fonts available for selection; only fonts that could be loaded are listed. */
    val options: List<FontOption> by lazy {
        // Built once on first access; fonts installed later appear only after a restart.
        buildList {
            // Added first and unconditionally, so the list is never empty and DEFAULT_ID always
            // resolves.
            add(FontOption(DEFAULT_ID, "Monospace", FontFamily.Monospace))
            systemFamily("segoeui.ttf", "segoeuib.ttf")
                ?.let { add(FontOption("segoe-ui", "Segoe UI", it)) }
            systemFamily("tahoma.ttf", "tahomabd.ttf")
                ?.let { add(FontOption("tahoma", "Tahoma", it)) }
            systemFamily("TCM_____.TTF", "TCB_____.TTF")
                ?.let { add(FontOption("tw-cen-mt", "Tw Cen MT", it)) }
            bundledFamily("Nunito-Regular.ttf", "Nunito-Bold.ttf")
                ?.let { add(FontOption("nunito", "Nunito (rounded)", it)) }
            bundledFamily("Quicksand-Regular.ttf", "Quicksand-Bold.ttf")
                ?.let { add(FontOption("quicksand", "Quicksand (rounded)", it)) }
            bundledFamily("VarelaRound-Regular.ttf", null)
                ?.let { add(FontOption("varela-round", "Varela Round (rounded)", it)) }
        }
    }

    /**
     * Folders are searched in list order, so the system-wide copy wins over a per-user copy with
     * the same name.
     */
    private fun findSystemFont(name: String): File? =
        fontDirs.asSequence()
            .mapNotNull { dir ->
                File(dir, name).takeIf { it.isFile }
                    ?: dir.listFiles()?.firstOrNull { it.name.equals(name, ignoreCase = true) }
            }
            .firstOrNull()

    internal fun systemFamily(regular: String, bold: String?): FontFamily? {
        // Without the regular face the option is left out. A missing bold face still yields a
        // family with only normal weight.
        val regularFile = findSystemFont(regular) ?: return null
        return try {
            val fonts = mutableListOf(Font(file = regularFile, weight = FontWeight.Normal))
            if (bold != null) {
                findSystemFont(bold)?.let { fonts.add(Font(file = it, weight = FontWeight.Bold)) }
            }
            FontFamily(fonts)
        } catch (_: Exception) {
            null
        }
    }

    internal fun bundledFamily(regular: String, bold: String?): FontFamily? {
        return try {
            val fonts = mutableListOf(Font("fonts/$regular", weight = FontWeight.Normal))
            if (bold != null) fonts.add(Font("fonts/$bold", weight = FontWeight.Bold))
            FontFamily(fonts)
        } catch (_: Exception) {
            null
        }
    }

    /** Resolves a stored id to a family, falling back to FontFamily.Monospace. */
    fun familyFor(id: String): FontFamily =
        options.firstOrNull { it.id == id }?.family ?: FontFamily.Monospace
}

/**
 * List of the selectable fonts; the selected one is highlighted.
 */
@Composable
fun FontPickerList(selectedId: String, textColor: Color, onPick: (String) -> Unit) {
    // A stored id whose font is no longer available highlights Monospace, matching the fallback in
    // familyFor.
    val effectiveId = if (AppFonts.options.any { it.id == selectedId }) selectedId
                      else AppFonts.DEFAULT_ID
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        AppFonts.options.forEach { opt ->
            Text(
                text = opt.label,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (opt.id == effectiveId) Color.White.copy(alpha = 0.18f) else Color.Transparent)
                    .clickable { onPick(opt.id) }
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                color = textColor,
                fontSize = 15.sp,
                // Show each option in its own face so the preview is honest.
                fontFamily = opt.family
            )
        }
    }
}

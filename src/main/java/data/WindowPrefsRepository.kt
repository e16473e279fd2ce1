/*
 * Keeps each window's display settings and its position and size in two in-memory maps keyed by a
 * storage id, loads both once from a JSON file at construction, and rewrites the whole file after
 * every change. Each settings setter goes through update, which derives the next value from the
 * stored one, publishes it to that key's StateFlow and persists. Bounds skip the flows and are
 * read and written directly under the same lock. Flows are created on first request and seeded
 * from the loaded map, so a key that was never stored yields defaults.
 */
package data

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * 窗口显示偏好仓储。
 * <p>
 * 每窗口独立状态，用 [BufferKey.storageId] 作为主键。JSON 持久化到
 * `<rootDir>/window_prefs.json`，原子写（tmp + ATOMIC_MOVE）防止半途崩溃留下残缺文件。
 * 坏 JSON 启动时静默重置为空。
 *
 * <p>对外暴露 [StateFlow]：窗口持有自己的 [settingsFor] flow 订阅即可。
 *
 * <p>窗口位置 / 大小单独存放，通过 [boundsFor] / [setWindowBounds] 同步读写。
 */
class WindowPrefsRepository(rootDir: File) {

    /**
     * The file name comes from the companion constant, so every repository built on the same
     * rootDir shares one file.
     */
    private val file = File(rootDir, FILE_NAME)
    private val lock = Any()
    /**
     * A flow, once created for a key, is kept for the repository's lifetime, so every subscriber
     * to the same key shares one flow.
     */
    private val flows = ConcurrentHashMap<String, MutableStateFlow<WindowDisplaySettings>>()
    /**
     * This map, not the flows, is the source of truth for settings. It is read and written only
     * under lock.
     */
    private val stored = LinkedHashMap<String, WindowDisplaySettings>()
    // 窗口位置 / 大小独立于显示偏好存储，不进 [WindowDisplaySettings] 的响应式流
    private val storedBounds = LinkedHashMap<String, WindowBounds>()

    /**
     * Loading runs before any flow can be requested, so flows are seeded from file data rather
     * than defaults.
     */
    init {
        loadAll()
    }

    fun settingsFor(bufferKeyId: String): StateFlow<WindowDisplaySettings> =
        flowFor(bufferKeyId).asStateFlow()

    fun setAlpha(bufferKeyId: String, alpha: Float) = update(bufferKeyId) {
        it.copy(backgroundAlpha = alpha)
    }

    fun setTextColorMircIndex(bufferKeyId: String, index: Int) = update(bufferKeyId) {
        it.copy(textColorMircIndex = index)
    }

    fun setFontSize(bufferKeyId: String, fontSize: Float) = update(bufferKeyId) {
        // The size is rounded and clamped, so 20.6 is stored as 18 and 9.4 as 10.
        it.copy(fontSize = pickerFontSize(fontSize))
    }

    fun setFontId(bufferKeyId: String, fontId: String) = update(bufferKeyId) {
        it.copy(fontId = fontId)
    }

    fun setShowUserList(bufferKeyId: String, show: Boolean) = update(bufferKeyId) {
        it.copy(showUserList = show)
    }

    fun setMentionHighlightColor(bufferKeyId: String, colorArgb: Int) = update(bufferKeyId) {
        it.copy(mentionHighlightColorArgb = colorArgb)
    }

    fun setNickColorsEnabled(bufferKeyId: String, enabled: Boolean) = update(bufferKeyId) {
        it.copy(nickColorsEnabled = enabled)
    }

    fun setShowImagePreviews(bufferKeyId: String, show: Boolean) = update(bufferKeyId) {
        it.copy(showImagePreviews = show)
    }

    /**
     * 读该窗口存的位置 / 大小（可能 4 字段全 null）。
     *
     * 同步读取，不进 StateFlow；读时一次性从 map 取即可。
     */
    fun boundsFor(bufferKeyId: String): WindowBounds? = synchronized(lock) {
        storedBounds[bufferKeyId]
    }

    /**
     * 写该窗口的位置 / 大小。与已存值相同时不做任何事，否则存入并持久化。
     *
     * 与 [update] 的差别：此方法接收**完整**新 [WindowBounds]（不是基于旧值 transform
     * 的 partial copy），调用方一次整体回写 4 字段。
     */
    fun setWindowBounds(bufferKeyId: String, bounds: WindowBounds) {
        synchronized(lock) {
            if (storedBounds[bufferKeyId] == bounds) return
            storedBounds[bufferKeyId] = bounds
            persist()
        }
    }

    private fun flowFor(bufferKeyId: String): MutableStateFlow<WindowDisplaySettings> =
        flows.getOrPut(bufferKeyId) {
            // The seed is read under lock, so it reflects any update that has already finished.
            val seed = synchronized(lock) { stored[bufferKeyId] } ?: WindowDisplaySettings()
            MutableStateFlow(seed)
        }

    private fun update(
        bufferKeyId: String,
        transform: (WindowDisplaySettings) -> WindowDisplaySettings,
    ) {
        synchronized(lock) {
            // An unknown key starts from defaults, so the first setter call creates a full entry
            // with every other field at its default.
            val current = stored[bufferKeyId] ?: WindowDisplaySettings()
            val next = transform(current)
            stored[bufferKeyId] = next
            // Calling flowFor here re-enters lock, which JVM monitors allow. A flow created at
            // this point is seeded with the old value and is then set to next at once.
            flowFor(bufferKeyId).value = next
            // Every single-field change rewrites the entire file.
            persist()
        }
    }

    /**
     * 读一个数字字段并转为 Float，缺失 / JSON null / NaN 都返 null。
     *
     *  - `has()` 查字段是否存在（false → null，表示"尚未存过，用默认"）
     *  - `isNull()` 处理显式 null → null
     *  - NaN 过滤：非数字内容经 `optDouble` 读成 NaN，不能当作坐标使用
     */
    private fun JSONObject.optFloatOrNull(key: String): Float? {
        if (!has(key) || isNull(key)) return null
        // optDouble without a fallback returns NaN for non-numeric content, which the next line
        // turns into null.
        val value = optDouble(key).toFloat()
        return if (value.isNaN()) null else value
    }

    private fun loadAll() {
        // With no file, both maps stay empty and every window gets defaults.
        if (!file.exists()) return
        try {
            val root = JSONObject(file.readText())
            root.keys().forEach { key ->
                val obj = root.getJSONObject(key)
                stored[key] = WindowDisplaySettings(
                    backgroundAlpha = obj.optDouble("backgroundAlpha", 0.85).toFloat(),
                    textColorMircIndex = obj.optInt("textColorMircIndex", 0),
                    fontSize = pickerFontSize(obj.optDouble("fontSize", 14.0).toFloat()),
                    fontId = obj.optString("fontId", "monospace"),
                    showUserList = obj.optBoolean("showUserList", true),
                    // 老数据（此字段在旧版 JSON 里不存在）回退到默认高亮色
                    mentionHighlightColorArgb = obj.optLong(
                        "mentionHighlightColorArgb",
                        0x40FFA500L,
                    ).toInt(),
                    // 老数据默认开：此前没有这个开关的用户走旧行为（按昵称着色）。
                    nickColorsEnabled = obj.optBoolean("nickColorsEnabled", true),
                    // 老数据默认关。
                    showImagePreviews = obj.optBoolean("showImagePreviews", false),
                )
                // Every key gets a settings entry on load, even one saved with bounds only. That
                // entry takes the defaults above and is written in full on the next persist.
                val bounds = WindowBounds(
                    x = obj.optFloatOrNull("windowX"),
                    y = obj.optFloatOrNull("windowY"),
                    width = obj.optFloatOrNull("windowWidth"),
                    height = obj.optFloatOrNull("windowHeight"),
                )
                // 4 字段全 null 说明"该窗口没存过位置"——不进 map，boundsFor() 返 null
                if (bounds != WindowBounds(null, null, null, null)) {
                    storedBounds[key] = bounds
                }
            }
        } catch (e: Exception) {
            // Both maps are cleared so that a partial load is never kept. The file itself is left
            // unchanged until the next change overwrites it.
            stored.clear()
            storedBounds.clear()
        }
    }

    private fun persist() {
        val root = JSONObject()
        // 两个独立 map 的 key 集合可能不同步（例：窗口只改过背景色、从没拖过位置）——遍历
        // 并集，每个 entry 按需填字段，JSON 里只写有值的字段（避免存 null）
        (stored.keys + storedBounds.keys).forEach { key ->
            val obj = JSONObject()
            // A key with no settings entry gets no settings fields in the JSON.
            stored[key]?.let { settings ->
                obj.put("backgroundAlpha", settings.backgroundAlpha)
                obj.put("textColorMircIndex", settings.textColorMircIndex)
                obj.put("fontSize", settings.fontSize)
                obj.put("fontId", settings.fontId)
                obj.put("showUserList", settings.showUserList)
                obj.put("mentionHighlightColorArgb", settings.mentionHighlightColorArgb)
                obj.put("nickColorsEnabled", settings.nickColorsEnabled)
                obj.put("showImagePreviews", settings.showImagePreviews)
            }
            storedBounds[key]?.let { bounds ->
                bounds.x?.let { obj.put("windowX", it) }
                bounds.y?.let { obj.put("windowY", it) }
                bounds.width?.let { obj.put("windowWidth", it) }
                bounds.height?.let { obj.put("windowHeight", it) }
            }
            root.put(key, obj)
        }
        // Both callers hold lock here, so file writes cannot interleave.
        writeAtomically(file, root.toString())
    }

    companion object {
        private const val FILE_NAME = "window_prefs.json"
    }
}

// 字号范围。
const val MIN_FONT_SIZE = 10

/**
 * Together with MIN_FONT_SIZE, this gives the integer range 10..18 used by pickerFontSize.
 */
const val MAX_FONT_SIZE = 18

// 字号四舍五入为整数，并限定在 [MIN_FONT_SIZE, MAX_FONT_SIZE] 范围内。
internal fun pickerFontSize(size: Float): Float =
    Math.round(size).coerceIn(MIN_FONT_SIZE, MAX_FONT_SIZE).toFloat()


/**
 * 给 [BufferKey] 的稳定字符串 id，用作持久化主键。形态 `<serverId>__<name>`。
 * <p>
 * 必须稳定——若 BufferKey 的组成变化，这里得联动调整，否则已存的 bufferKeyId 全部失联。
 */
fun BufferKey.storageId(): String = "${serverId}__${name}"

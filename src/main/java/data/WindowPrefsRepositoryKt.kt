@file:JvmName("WindowPrefsRepositoryKt")

package data

// 字号范围。
const val MIN_FONT_SIZE = 10

/**
 * Sizes outside this range are clamped, not rejected, e.g. 25.0 becomes 18.0 and 7.2 becomes 10.0.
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

/*
 * A callback that asks the owner to show or hide the user list, passing the opposite of the
 * current setting.
 */
package ui

import data.WindowDisplaySettings

/** [invoke] flips [WindowDisplaySettings.showUserList]. */
internal class ChannelScreenToggleUserList(
    val onShowUserListChange: (Boolean) -> Unit,
    val displaySettings: WindowDisplaySettings,
) : () -> Unit {
    override fun invoke() {
        onShowUserListChange(!displaySettings.showUserList)
    }
}

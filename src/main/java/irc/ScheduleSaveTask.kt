package irc

import data.BufferKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ScheduleSaveTask(
    private val key: BufferKey,
) : (BufferKey) -> Job {
    /**
     * [mapKey] is ignored; the constructor key is the one saved.
     */
    override fun invoke(mapKey: BufferKey): Job {
        return ConnectionManager.scope.launch(Dispatchers.IO) {
            // Debounce before persisting the buffer's messages
            delay(2_500L)
            // Drops its own job entry first, so a later change schedules a fresh save.
            ConnectionManager.pendingSaveJobs.remove(key)
            // Reads after the delay to save the latest messages; a missing buffer saves an empty
            // list.
            val messages = ConnectionManager._buffers.value[key]?.messages ?: emptyList()
            ConnectionManager.historyRepo?.saveMessages(key, messages)
        }
    }
}

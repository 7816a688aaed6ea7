/*
 * Resolves the suspended waypoint worker once the multi-path updateChildren on travels completes,
 * mapping the Task outcome to a Result for NotificationHelper.resumeIfActive.
 */
package br.com.torvorio.driver.worker

import androidx.work.ListenableWorker.Result
import br.com.torvorio.driver.NotificationHelper
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation

internal class WaypointCompleteListener(
    private val cont: CancellableContinuation<Result>
) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        // A cancelled or failed write yields failure, and the task's exception is not kept.
        val result = if (task.isSuccessful) Result.success() else Result.failure()
        NotificationHelper.resumeIfActive(cont, result)
    }
}

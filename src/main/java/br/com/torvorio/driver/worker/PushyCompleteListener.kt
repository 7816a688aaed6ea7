/*
 * Maps the completion of the pushy token write Task onto a WorkManager Result and hands it, with
 * the stored continuation, to NotificationHelper.resumeIfActive.
 */
package br.com.torvorio.driver.worker

import androidx.work.ListenableWorker.Result
import br.com.torvorio.driver.NotificationHelper
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation

internal class PushyCompleteListener(
    private val cont: CancellableContinuation<Result>
) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        // Failed and cancelled tasks both report isSuccessful as false, so both become failure.
        val result = if (task.isSuccessful) Result.success() else Result.failure()
        NotificationHelper.resumeIfActive(cont, result)
    }
}

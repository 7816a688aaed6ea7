/*
 * Converts the completion of the FCM token write Task into a WorkManager Result and passes it,
 * with the held continuation, to NotificationHelper.resumeIfActive.
 */
package br.com.torvorio.driver.worker

import androidx.work.ListenableWorker.Result
import br.com.torvorio.driver.NotificationHelper
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation

internal class TokenCompleteListener(
    private val cont: CancellableContinuation<Result>
) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        // isSuccessful is false for failed or cancelled tasks, so both resolve as failure.
        val result = if (task.isSuccessful) Result.success() else Result.failure()
        NotificationHelper.resumeIfActive(cont, result)
    }
}

package app.task;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TaskRace {

    /**
     * Listeners run on the thread that completes the task, so no executor hop happens.
     */
    private static final Executor DIRECT_EXECUTOR = Runnable::run;

    private static Task onTaskDone(
            TaskCompletionSource completionSource,
            AtomicBoolean done,
            CancellationTokenSource cancelSource,
            Task task) {

        // done is touched only when neither isSuccessful() nor getException() applies; the second
        // such call runs cancelSource.cancel().
        if (task.isSuccessful()) {
            completionSource.trySetResult(task.getResult());
        } else if (task.getException() != null) {
            completionSource.trySetException(task.getException());
        } else if (done.getAndSet(true)) {
            // 이미 다른 테스크가 완료됨
            cancelSource.cancel();
        }

        return Tasks.forResult(null);
    }

    /**
     * Both tasks share one listener, flag and cancel source.
     */
    public static Task race(Task task1, Task task2) {
        CancellationTokenSource cancelSource = new CancellationTokenSource();
        TaskCompletionSource completionSource = new TaskCompletionSource(cancelSource.getToken());

        AtomicBoolean done = new AtomicBoolean(false);

        Continuation listener =
                task -> onTaskDone(completionSource, done, cancelSource, task);

        task1.continueWithTask(DIRECT_EXECUTOR, listener);
        task2.continueWithTask(DIRECT_EXECUTOR, listener);

        return completionSource.getTask();
    }
}

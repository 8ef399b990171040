package app.task;

import L1.c_2;
import L1.j_2;
import L1.k_2;
import L1.m_2;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TaskRace {

    /**
     * Listeners run on the thread that completes the task, so no executor hop happens.
     */
    private static final Executor DIRECT_EXECUTOR = Runnable::run;

    private static j_2 onTaskDone(
            k_2 completionSource,
            AtomicBoolean done,
            L1.b_2 cancelSource,
            j_2 task) {

        // done is touched only when neither p() nor k() applies; the second such call runs
        // cancelSource.a().
        if (task.p()) {
            completionSource.e(task.l());
        } else if (task.k() != null) {
            completionSource.d(task.k());
        } else if (done.getAndSet(true)) {
            // 이미 다른 테스크가 완료됨
            cancelSource.a();
        }

        return m_2.e(null);
    }

    /**
     * Both tasks share one listener, flag and cancel source.
     */
    public static j_2 race(j_2 task1, j_2 task2) {
        L1.b_2 cancelSource = new L1.b_2();
        k_2 completionSource = new k_2(cancelSource.b());

        AtomicBoolean done = new AtomicBoolean(false);

        c_2 listener =
                task -> onTaskDone(completionSource, done, cancelSource, task);

        task1.j(DIRECT_EXECUTOR, listener);
        task2.j(DIRECT_EXECUTOR, listener);

        return completionSource.a();
    }
}

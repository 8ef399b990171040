package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskRaceTest {

    @Test
    public void firstFinishedTaskWinsAndLaterOnesAreIgnored() {
        TaskCompletionSource<String> slow = new TaskCompletionSource<>();
        TaskCompletionSource<String> fast = new TaskCompletionSource<>();
        Task race = TaskRace.race(slow.getTask(), fast.getTask());

        assertFalse(race.isComplete());
        fast.setResult("fast");
        slow.setException(new IllegalStateException("late"));

        assertTrue(race.isSuccessful());
        assertEquals("fast", race.getResult());
    }

    @Test
    public void raceIsCanceledOnlyWhenBothTasksAreCanceled() {
        CancellationTokenSource c1 = new CancellationTokenSource();
        CancellationTokenSource c2 = new CancellationTokenSource();
        Task race = TaskRace.race(new TaskCompletionSource<String>(c1.getToken()).getTask(),
                new TaskCompletionSource<String>(c2.getToken()).getTask());

        // Cancellation reaches a task through the main looper.
        c1.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(race.isComplete());
        c2.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(race.isCanceled());
    }
}

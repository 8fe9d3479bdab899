/*
 * Common contract for arranging the next scheduler run after a delay given in seconds.
 */
package d.d.a.a.a.task.scheduler;

import android.content.Context;

public interface Scheduler {
    void schedule(Context context, long backoffIntervalInSeconds);
}

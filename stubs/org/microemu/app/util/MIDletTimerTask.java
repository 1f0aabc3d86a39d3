// Stand-in for MicroEmulator's MIDletTimerTask, the TimerTask its class loader gives the MIDlet in
// place of java.util.TimerTask; MicroEmulator's MIDletTimer, which runs the tasks, is left as it
// is and reads the fields below. Its own cancel() gives up on a periodic task once it has run, so
// a task that cancels itself (DelayedTask 18 once the server session is dropped, 29 once the
// transfer view stops) went on running. Here cancel() takes the task off the queue, and a periodic
// task cancelled while it runs is not queued again: MIDletTimer queues it again only while its
// period is above 0.
package org.microemu.app.util;

import java.util.TimerTask;

public abstract class MIDletTimerTask extends TimerTask {
    // set by MIDletTimer when the task is scheduled
    MIDletTimer timer;
    // the time of the next run, -1 until scheduled
    long time = -1;
    // 0 for a task that runs once
    long period;
    // set by MIDletTimer on the first run of a periodic task
    boolean oneTimeTaskExcecuted;

    public boolean cancel() {
        if (timer == null) {
            return false;
        }
        synchronized (timer.tasks) {
            boolean queued = timer.tasks.remove(this);
            boolean repeating = period > 0;
            period = 0;
            return queued || repeating;
        }
    }

    public long scheduledExecutionTime() {
        return time;
    }
}

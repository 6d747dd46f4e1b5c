/* Stand-in for the platform's work manager (not the platform's code): works scheduled after commit run at the stand-in's commit. */
package org.nuxeo.ecm.core.work.api;

import java.util.ArrayList;
import java.util.List;

public class WorkManager {

    public enum Scheduling {
        ENQUEUE, IF_NOT_SCHEDULED
    }

    private List<Work> scheduled = new ArrayList<>();

    public void schedule(Work work, boolean afterCommit) {
        schedule(work, Scheduling.ENQUEUE, afterCommit);
    }

    public void schedule(Work work, Scheduling scheduling, boolean afterCommit) {
        if (scheduling == Scheduling.IF_NOT_SCHEDULED
                && scheduled.stream().anyMatch(w -> w.getId().equals(work.getId()))) {
            return;
        }
        if (afterCommit) {
            scheduled.add(work);
        } else {
            // The work runs at once in the calling thread, where the platform queues it for a
            // worker thread.
            work.work();
        }
    }

    public boolean hasScheduled() {
        return !scheduled.isEmpty();
    }

    public void runScheduled() {
        List<Work> works = scheduled;
        scheduled = new ArrayList<>();
        works.forEach(Work::work);
    }
}

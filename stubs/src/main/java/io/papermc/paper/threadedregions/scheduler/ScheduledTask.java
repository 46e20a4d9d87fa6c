// Stand-in of the Folia API: a task of the global, region, entity or async scheduler.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}

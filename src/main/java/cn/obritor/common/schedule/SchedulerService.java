/*
 * Keeps a registry of scheduled jobs by string key on top of a Spring ThreadPoolTaskScheduler, and
 * is only created when obritor.schedule.enable is true. Each keyed schedule call first cancels,
 * with interruption, any job already under that key, then stores the new future, so a key maps to
 * at most one future. Every map access is synchronized on the service instance, which
 * AutoRemoveTask also locks to drop the entry of a finished one-shot job. Entries made by the
 * other keyed methods stay until cancel is called or the key is rescheduled.
 */
package cn.obritor.common.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Logger;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
@ConditionalOnProperty(value = "obritor.schedule.enable", havingValue = "true")
public class SchedulerService {
    private final Logger log = Logger.getLogger(SchedulerService.class.getName());
    private final ThreadPoolTaskScheduler threadPoolTaskScheduler;

    /**
     * Key to the future of its latest job; exist and cancel test only for a non-null value here,
     * not whether the job is done.
     */
    private final Map<String, ScheduledFuture<?>> map = new HashMap<>();

    public SchedulerService(ThreadPoolTaskScheduler obritorTreadPoolScheduler) {
        this.threadPoolTaskScheduler = obritorTreadPoolScheduler;
    }

    public synchronized boolean exist(String key) {
        return map.get(key) != null;
    }

    /**
     * Unkeyed: the future is not stored, so this job can't be found or cancelled through this
     * service.
     */
    public void schedule(Runnable runnable, Date startAt) {
        threadPoolTaskScheduler.schedule(runnable, startAt);
    }

    public synchronized void schedule(String key, Runnable runnable, Date startAt) {
        if (exist(key)) {
            cancel(key, "取消旧任务");
        }

        // The future is set before map.put, both under this lock; if the task finishes first, its
        // cleanup waits for the lock and so always sees both.
        AutoRemoveTask task = new AutoRemoveTask(key, runnable, this);
        task.future = threadPoolTaskScheduler.schedule(task, startAt);
        map.put(key, task.future);
    }

    public synchronized void scheduleDontRemove(String key, Runnable runnable, Date startAt) {
        if (exist(key)) {
            cancel(key, "取消旧任务");
        }

        // Without the wrapper the entry stays after the job runs, so exist keeps returning true
        // until cancel or a reschedule replaces it.
        map.put(key, threadPoolTaskScheduler.schedule(runnable, startAt));
    }

    public synchronized void schedule(String key, Runnable runnable, Trigger trigger) {
        if (exist(key)) {
            cancel(key, "取消旧任务");
        }

        map.put(key, threadPoolTaskScheduler.schedule(runnable, trigger));
    }

    public synchronized void scheduleAtFixedRate(String key, Runnable runnable, Long period) {
        if (exist(key)) {
            cancel(key, "取消旧任务");
        }

        map.put(key, threadPoolTaskScheduler.scheduleAtFixedRate(runnable, period));
    }

    public synchronized void scheduleAtFixedRate(String key, Runnable runnable, Date startAt, Long period) {
        if (exist(key)) {
            cancel(key, "取消旧任务");
        }

        map.put(key, threadPoolTaskScheduler.scheduleAtFixedRate(runnable, startAt, period));
    }

    public void cancel(String key) {
        cancel(key, true, "");
    }

    public void cancel(String key, String reason) {
        cancel(key, true, reason);
    }

    public synchronized void cancel(String key, boolean interrupt, String reason) {
        // ObjectUtils.isEmpty treats null and an empty string as empty; such keys return without
        // logging.
        if (ObjectUtils.isEmpty(key)) {
            return;
        }

        log.info(String.format("取消定时任务：%s -> %s", key, reason));

        ScheduledFuture<?> future = map.get(key);

        if (future != null) {
            future.cancel(interrupt);

            map.remove(key);
        } else {
            log.info(String.format("任务不在列表中：%s，不存在或已经执行完毕", key));
        }
    }

    /**
     * Returns a copy, so callers can iterate it while jobs are added or removed.
     */
    public synchronized List<String> getKeys() {
        return new ArrayList<>(map.keySet());
    }

    // Runs the wrapped task, then removes its key from the scheduler unless the key was rescheduled.
    private static class AutoRemoveTask implements Runnable {
        private final String key;
        private final Runnable runnable;
        private final SchedulerService service;
        /**
         * Set by schedule right after submission and read only in run under the service lock.
         */
        private ScheduledFuture<?> future;

        public AutoRemoveTask(String key, Runnable runnable, SchedulerService service) {
            this.key = key;
            this.runnable = runnable;
            this.service = service;
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } finally {
                synchronized (service) {
                    // Identity check: if the key was rescheduled meanwhile, the map holds a newer
                    // future and it is left alone; for example, A runs, the key is rescheduled to
                    // B, and A's cleanup sees B and skips.
                    if (service.map.get(key) == future) {
                        service.cancel(key);
                    }
                }
            }
        }
    }

}

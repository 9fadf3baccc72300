/*
 * Runs SchedulerService on a real scheduler from one Example context shared by the whole class.
 * Tasks are tracked by string key: a one-shot task drops its key after running unless it was
 * scheduled with scheduleDontRemove, scheduling under a taken key stops the earlier task, cancel
 * stops a task and drops its key, and tasks without a key never show up in getKeys. Latches and
 * polling loops wait for events, so the timing stays loose.
 */
package cn.obritor.common.schedule;

import cn.obritor.common.example.Example;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.PeriodicTrigger;

import static org.junit.jupiter.api.Assertions.*;

class SchedulerServiceTest {

    /**
     * Shared by all tests, so each test uses its own keys and cancels whatever it leaves pending.
     */
    static ConfigurableApplicationContext ctx;
    static SchedulerService scheduler;

    @BeforeAll
    static void start() {
        ctx = Example.run("obritor.schedule.enable=true");
        scheduler = ctx.getBean(SchedulerService.class);
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    private static Date in(long millis) {
        return new Date(System.currentTimeMillis() + millis);
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        // Fails instead of hanging when a task has not run within 10 seconds.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    /**
     * Polls because the key goes away only after the task body ends, on a scheduler thread; it
     * gives up after about 5 seconds.
     */
    private static void awaitDropped(SchedulerService service, String key) throws InterruptedException {
        for (int i = 0; i < 500 && service.exist(key); i++) {
            Thread.sleep(10);
        }
        assertFalse(service.exist(key));
    }

    @Test
    void oneShotTasksRunOnceAndDropTheirKey() throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        scheduler.schedule("once", ran::countDown, in(300));
        // Due in 300 ms, so the key is present right after scheduling.
        assertTrue(scheduler.exist("once"));
        await(ran);
        awaitDropped(scheduler, "once");

        CountDownLatch kept = new CountDownLatch(1);
        scheduler.scheduleDontRemove("kept", kept::countDown, in(0));
        await(kept);
        // scheduleDontRemove keeps the key after the run, until cancel removes it.
        assertTrue(scheduler.exist("kept"));
        scheduler.cancel("kept");
        assertFalse(scheduler.exist("kept"));
    }

    @Test
    void rescheduleAndCancelStopPendingTasks() throws InterruptedException {
        AtomicInteger stopped = new AtomicInteger();
        CountDownLatch replacement = new CountDownLatch(1), untracked = new CountDownLatch(1);
        scheduler.schedule("job", stopped::incrementAndGet, in(200));
        // Reusing the key stops the pending 200 ms task before it fires, so stopped stays 0.
        scheduler.schedule("job", replacement::countDown, in(400));
        scheduler.schedule("pending", stopped::incrementAndGet, in(200));
        assertEquals(Set.of("job", "pending"), Set.copyOf(scheduler.getKeys()));

        scheduler.cancel("pending");
        assertFalse(scheduler.exist("pending"));
        // Tasks scheduled without a key still run but are never listed by getKeys.
        scheduler.schedule(untracked::countDown, in(400));
        assertEquals(Set.of("job"), Set.copyOf(scheduler.getKeys()));
        await(replacement);
        await(untracked);
        // Both latches reach zero only at 400 ms, so the 200 ms tasks would already have counted
        // had they run.
        assertEquals(0, stopped.get());
    }

    @Test
    void aFinishedTaskDropsOnlyItsOwnKey() throws InterruptedException {
        // The task finishes while schedule is still storing its future.
        ThreadPoolTaskScheduler slow = new ThreadPoolTaskScheduler() {
            // Returns the future 300 ms after submitting, while a task due now has already run on
            // the pool thread.
            @Override
            public ScheduledFuture<?> schedule(Runnable task, Instant startTime) {
                ScheduledFuture<?> future = super.schedule(task, startTime);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return future;
            }
        };
        // A scheduler built by hand must be initialized before use and shut down afterwards, as
        // Spring does for the bean.
        slow.initialize();
        SchedulerService service = new SchedulerService(slow);
        service.schedule("now", () -> { }, in(0));
        // The key stored after its task already ran must still be removed.
        awaitDropped(service, "now");
        slow.shutdown();

        // An old task that ignores the interrupt finishes after its key was rescheduled.
        CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1), after = new CountDownLatch(1);
        // Swallows interrupts and keeps waiting until release reaches zero, so stopping it by key
        // cannot end it early.
        scheduler.schedule("busy", () -> {
            started.countDown();
            while (release.getCount() > 0) {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
        }, in(0));
        await(started);
        // Takes over the key of the still-blocked task with a replacement due in a minute.
        scheduler.schedule("busy", () -> { }, in(60_000));
        release.countDown();
        // The scheduler bean uses ThreadPoolTaskScheduler's default pool of one thread, so this
        // runs only after the busy task returns; waiting on it orders the checks.
        scheduler.schedule(after::countDown, in(0));
        await(after);
        // The old task finishing must not remove the key that the replacement now owns.
        assertTrue(scheduler.exist("busy"));
        // Cancels the minute-long replacement so it does not outlive the test.
        scheduler.cancel("busy");
    }

    @Test
    void recurringTasksRunRepeatedlyUntilCancelled() throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch trigger = new CountDownLatch(2), rate = new CountDownLatch(2), rateFrom = new CountDownLatch(2);
        // Covers three recurring forms: a Trigger, a fixed period in milliseconds, and a fixed
        // period from a start time.
        scheduler.schedule("trigger", trigger::countDown, new PeriodicTrigger(Duration.ofMillis(20)));
        scheduler.scheduleAtFixedRate("rate", rate::countDown, 20L);
        scheduler.scheduleAtFixedRate("rateFrom", () -> {
            runs.incrementAndGet();
            rateFrom.countDown();
        }, in(0), 20L);
        await(trigger);
        await(rate);
        await(rateFrom);

        // cancel stops each recurring task and drops its key, leaving getKeys empty.
        scheduler.cancel("trigger");
        scheduler.cancel("rate");
        scheduler.cancel("rateFrom");
        assertTrue(scheduler.getKeys().isEmpty());
        // Waits 100 ms so a run already under way at cancel time can finish, then expects no new
        // runs over the next 200 ms.
        Thread.sleep(100);
        int afterCancel = runs.get();
        Thread.sleep(200);
        assertEquals(afterCancel, runs.get());
    }

    @Test
    void noServiceWithoutProperty() {
        // Without obritor.schedule.enable the context holds no SchedulerService bean at all.
        try (ConfigurableApplicationContext off = Example.run()) {
            assertTrue(off.getBeansOfType(SchedulerService.class).isEmpty());
        }
    }
}

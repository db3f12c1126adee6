/*
 * Runs a self-rescheduling poll loop on one daemon thread: each pollOnce asks SiteClient for
 * tasks, then schedules its successor with a delay taken from the server's suggestion, the idle or
 * active interval, exponential backoff, or a fixed 60 seconds after an auth failure. Received
 * tasks go to the Bukkit main thread, where each order is marked executed in OrderStore, its
 * actions run through ActionExecutor, and the task ids are acked back on the poll thread. After
 * each successful poll, expired local pending orders are reported through SponsorCallbacks unless
 * delivered, executed or in flight. triggerNow does nothing before start.
 */
package cn.jalvelin.sponsor.service;

import cn.jalvelin.sponsor.config.PluginConfig;
import cn.jalvelin.sponsor.model.PollResult;
import cn.jalvelin.sponsor.model.SponsorTask;
import cn.jalvelin.sponsor.net.ApiException;
import cn.jalvelin.sponsor.net.SiteClient;
import cn.jalvelin.sponsor.store.OrderStore;
import cn.jalvelin.sponsor.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * 轮询调度：定期向网站端拉取任务，并负责调度与失败退避。
 * <ul>
 *   <li>网站端返回的 next_poll_interval 优先作为下次轮询间隔</li>
 *   <li>本地仍有待处理订单时收紧到执行间隔</li>
 *   <li>网络错误/服务端错误采用指数退避；403 暂停轮询，鉴权失败 60 秒后重试</li>
 * </ul>
 */
public final class PollService {

    private static final Log LOGGER = Log.of(PollService.class);

    private final Plugin plugin;
    private final SiteClient client;
    private final OrderStore store;
    private final ActionExecutor actionExecutor;

    /**
     * One thread runs every poll, every scheduled retry and every ack send, so pollOnce never
     * overlaps itself and pendingFuture is only swapped from this thread.
     */
    private final ScheduledExecutorService executor;
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Failures since the last successful poll; it picks the backoff step and is reset to 0 by the
     * next success.
     */
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    private final AtomicBoolean suspended = new AtomicBoolean(false);

    /**
     * Seconds suggested by the last successful poll; 0 or less means no suggestion, and
     * idleInterval is used instead.
     */
    private volatile int serverInterval = 0;
    private volatile int currentInterval;
    private volatile boolean serverHasPending;
    private volatile boolean lastPollOk;

    public PollService(Plugin plugin, SiteClient client, OrderStore store,
                       ActionExecutor actionExecutor, PluginConfig config) {
        this.plugin = plugin;
        this.client = client;
        this.store = store;
        this.actionExecutor = actionExecutor;
        // Runs before the executor exists; with serverInterval still 0 it also seeds
        // currentInterval with the configured idle interval.
        setIdleInterval(config.pollIdle());
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "SponsorPlugin-Poll");
            t.setDaemon(true);
            return t;
        });
    }

    public void start() {
        // The compare-and-set lets only one caller through while running is false, so repeated
        // start calls do not queue extra polls.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        // Clears a 403 suspension so the first poll is not stopped by its own guard.
        suspended.set(false);
        executor.execute(this::pollOnce);
    }

    public void stop() {
        running.set(false);
        // shutdownNow discards the waiting poll and any queued ack and interrupts the task in
        // progress.
        executor.shutdownNow();
    }

    /** 403 等场景临时停止轮询。 */
    public void suspend(String reason) {
        // Logs the reason once per suspension. Waiting polls return at their guard, so the chain
        // stops; resume only clears the flag, and polling restarts with the next triggerNow.
        if (suspended.compareAndSet(false, true)) {
            LOGGER.error("轮询已暂停：{}", reason);
        }
    }

    public void resume() {
        suspended.set(false);
    }

    public boolean isSuspended() {
        return suspended.get();
    }

    public boolean isRunning() {
        // False while suspended even though the running flag is still set.
        return running.get() && !suspended.get();
    }

    public int currentInterval() {
        return currentInterval;
    }

    public boolean lastPollOk() {
        return lastPollOk;
    }

    public boolean serverHasPending() {
        return serverHasPending;
    }

    /** 手动立即触发一次轮询。 */
    public void triggerNow() {
        if (!running.get() || suspended.get()) {
            return;
        }
        // Runs on the poll thread, so no scheduled poll executes at the same moment; cancelling
        // the waiting poll first leaves only the one this poll schedules, even if this poll ends
        // without rescheduling.
        executor.execute(() -> {
            cancelPending();
            pollOnce();
        });
    }

    /**
     * Future of the single waiting poll; swapped atomically so each reschedule cancels the one it
     * replaces.
     */
    private final AtomicReference<ScheduledFuture<?>> pendingFuture = new AtomicReference<>();

    private void cancelPending() {
        ScheduledFuture<?> f = pendingFuture.getAndSet(null);
        if (f != null) {
            f.cancel(false);
        }
    }

    private void pollOnce() {
        if (!running.get() || suspended.get()) {
            return;
        }

        int nextDelay;
        try {
            // Any exception here skips task handling and the expiry check; the failure branches
            // below then choose the delay.
            PollResult result = client.poll();
            consecutiveFailures.set(0);
            lastPollOk = true;
            serverHasPending = result.hasPendingOrders();
            serverInterval = result.nextPollInterval();

            // Computed before this batch is handled, so it uses the local pending count as it
            // stands now, while the actions run later on the main thread.
            nextDelay = computeInterval();
            handleTasks(result.tasks());
            // Runs after handleTasks has recorded this batch as in flight, so orders still queued
            // for the main thread are not reported expired.
            checkExpiredOrders(result);
        } catch (ApiException e) {
            lastPollOk = false;
            if (e.isServerDisabled()) {
                LOGGER.error("网站端返回 403，本服务器已被停用，停止轮询。请在后台检查服务器状态。");
                suspend("服务器被停用");
                // Nothing is scheduled, so the chain ends here until resume and triggerNow.
                return;
            }
            if (e.isAuthFailure()) {
                LOGGER.error("网站端鉴权失败（{}），60 秒后重试。请检查 server_id 与 secret 是否正确。", e.getMessage());
                // Counted so a following network failure backs off from a higher step, e.g. auth
                // failure then network failure gives 2 failures and 4 seconds; the delay here
                // stays 60 seconds.
                consecutiveFailures.incrementAndGet();
                scheduleNext(60);
                return;
            }
            LOGGER.warn("轮询失败：{}", e.getMessage());
            consecutiveFailures.incrementAndGet();
            // Example with backoffMax 60: 1 failure gives 2 s, 3 give 8 s, 7 give min(60, 64) = 60
            // s.
            nextDelay = backoffInterval();
        } catch (Exception e) {
            lastPollOk = false;
            LOGGER.warn("轮询异常：{}", e.getMessage());
            consecutiveFailures.incrementAndGet();
            nextDelay = backoffInterval();
        }

        // A non-positive delay schedules nothing and ends the chain; backoff always yields at
        // least 1 second, so only a jittered success interval can reach this.
        if (nextDelay > 0) {
            scheduleNext(nextDelay);
        }
    }

    /**
     * 优先使用网站端建议间隔，否则使用空闲间隔；
     * 本地仍有待处理订单时收紧到执行间隔。
     */
    private int computeInterval() {
        // A server interval of 0 or below means no suggestion. A previous backoff or 60-second auth
        // delay ends with the next successful poll.
        int base = serverInterval > 0 ? serverInterval : idleInterval;
        // Example: the server suggests 30 and local orders are pending with activeInterval 2, so
        // base becomes 2; with no suggestion and idle 60 it is also 2.
        if (store.pendingCount() > 0) {
            base = Math.min(base, activeInterval);
        }
        return withJitter(base);
    }

    /**
     * Seconds; the setter clamps it to at least 1.
     */
    private int activeInterval = 2;

    public void setActiveInterval(int activeInterval) {
        this.activeInterval = Math.max(1, activeInterval);
    }

    private int idleInterval = 60;

    public void setIdleInterval(int idleInterval) {
        this.idleInterval = Math.max(1, idleInterval);
        // 没有网站端建议间隔时，直接应用新的空闲间隔。
        if (this.serverInterval <= 0) {
            this.currentInterval = this.idleInterval;
        }
    }

    /**
     * Jitter applies only to intervals after a success; backoff and the 60-second auth delay are
     * used as computed.
     */
    private int withJitter(int base) {
        return SiteClient.jitterSeconds(base, jitterRatio);
    }

    private double jitterRatio = 0.1;

    public void setJitterRatio(double jitterRatio) {
        this.jitterRatio = jitterRatio;
    }

    /** 退避：min(backoffMax, max(2, 2^min(failures, 6))) 秒。 */
    private int backoffInterval() {
        int failures = consecutiveFailures.get();
        // The exponent is capped at 6, so the shift never exceeds 64 however many failures pile
        // up.
        long backoff = 1L << Math.min(failures, 6);
        // The floor of 2 covers 0 failures, where the shift gives 1; backoffMax then caps the
        // result.
        return (int) Math.min(backoffMax, Math.max(2, backoff));
    }

    private int backoffMax = 60;

    public void setBackoffMax(int backoffMax) {
        this.backoffMax = Math.max(1, backoffMax);
    }

    private void scheduleNext(int delaySeconds) {
        // Checked again because stop or suspend can be called from other threads between the poll
        // and this call.
        if (!running.get() || suspended.get()) {
            return;
        }
        // Records the real delay, which is reported by currentInterval().
        currentInterval = delaySeconds;
        try {
            // Rejected once the executor has been shut down by stop.
            ScheduledFuture<?> future = executor.schedule(this::pollOnce, delaySeconds, TimeUnit.SECONDS);
            ScheduledFuture<?> old = pendingFuture.getAndSet(future);
            if (old != null) {
                old.cancel(false);
            }
        } catch (RejectedExecutionException e) {
            // 服务器关闭中，忽略
            LOGGER.debug("轮询调度被拒绝，服务可能正在关闭");
        }
    }

    // ---- 任务处理 ----

    private void handleTasks(List<SponsorTask> tasks) {
        if (tasks.isEmpty()) {
            return;
        }
        // 记录本批次订单为 in-flight，以便过期检查时排除
        for (SponsorTask t : tasks) {
            // Recorded on the poll thread before the main-thread work is queued, so the expiry
            // check that follows on this thread already sees them.
            inflightOrders.add(t.orderNo());
        }
        // 交给主线程执行 Bukkit 动作
        Bukkit.getScheduler().runTask(plugin, () -> {
            List<String> acked = new ArrayList<>();
            for (SponsorTask task : tasks) {
                boolean alreadyExecuted = store.isExecuted(task.orderNo());
                if (alreadyExecuted) {
                    LOGGER.info("订单 {} 已在本地标记为执行过，跳过发奖并直接回执", task.orderNo());
                } else {
                    // Marked before the actions run, so a redelivery of the same order, or one
                    // whose actions threw, is not granted again.
                    store.markExecuted(task.orderNo());
                    LOGGER.info("订单 {} 已标记为执行中，开始执行动作", task.orderNo());
                }
                if (!alreadyExecuted) {
                    try {
                        boolean ok = actionExecutor.execute(task);
                        if (!ok) {
                            LOGGER.warn("订单 {} 部分动作返回非成功", task.orderNo());
                        }
                    } catch (Exception e) {
                        LOGGER.error("执行订单 {} 的动作时发生异常", task.orderNo(), e);
                    }
                }
                // 无论动作成功与否、无论是否重复，均回执
                acked.add(task.taskId());
                // Removed only after the actions finish, closing the window in which the expiry
                // check could count the order as expired.
                inflightOrders.remove(task.orderNo());
                if (callbacks != null) {
                    callbacks.onOrderCompleted(task.orderNo());
                }
            }
            if (!acked.isEmpty()) {
                // The ack network call returns to the poll thread so the main thread is not
                // blocked; it queues behind any poll already waiting there.
                executor.execute(() -> sendAck(acked));
            }
        });
    }

    // ---- 已处理订单 / 过期检测 ----

    /** 已下发但尚未执行完成的订单号（避免过期误判）。 */
    private final Set<String> inflightOrders = ConcurrentHashMap.newKeySet();

    private volatile SponsorCallbacks callbacks;

    public void setCallbacks(SponsorCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * 检查本地已过期的待处理订单，排除本批次下发、已执行与执行中的订单后触发过期回调。
     */
    private void checkExpiredOrders(PollResult result) {
        // Orders the store reports as expired and still pending; an empty list ends the check.
        List<String> expired = store.expiredPending().stream()
                .map(OrderStore.PendingOrder::orderNo).toList();
        if (expired.isEmpty()) {
            return;
        }
        // 排除：在本批次中刚下发的 / 已执行过的 / 执行中的
        List<String> delivered = result.tasks().stream().map(SponsorTask::orderNo).toList();
        for (String orderNo : expired) {
            if (delivered.contains(orderNo) || store.isExecuted(orderNo)
                    || inflightOrders.contains(orderNo)) {
                continue;
            }
            // Without callbacks, expired orders are found but not reported, and the store is not
            // changed here.
            if (callbacks != null) {
                callbacks.onOrderExpired(orderNo);
            }
        }
    }

    private void sendAck(List<String> taskIds) {
        try {
            // A failed ack is logged and not retried here; the task ids are not kept.
            int confirmed = client.ack(taskIds);
            LOGGER.debug("已回执 {} 个任务", confirmed);
        } catch (ApiException e) {
            LOGGER.warn("任务回执失败：{}", e.getMessage());
        } catch (Exception e) {
            LOGGER.warn("任务回执异常：{}", e.getMessage());
        }
    }
}

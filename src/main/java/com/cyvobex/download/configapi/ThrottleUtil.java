/*
 * Rate-limits runnables per string key, keeping state in static maps shared by every caller.
 * Throttle mode drops calls made within the interval after the key's last run. Debounce mode keeps
 * only the newest such call and posts it on the main looper to run once the interval since the
 * last run has passed. Delays count from the last actual run, not from the last call.
 */
package com.cyvobex.download.configapi;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ThrottleUtil {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    // 存储每个key的上次执行时间
    private static final Map<String, Long> LAST_EXECUTION_TIME_MAP = new HashMap<>();
    // 存储待执行的Runnable，支持取消
    private static final Map<String, Runnable> PENDING_RUNNABLES_MAP = new HashMap<>();


    /**
     * 防抖/节流通用方法
     * @param key 唯一标识，用于区分不同的按键
     * @param interval 时间间隔（毫秒）
     * @param runnable 要执行的任务
     * @param throttleMode true=节流模式（只执行第一次，丢弃后续），false=防抖模式（间隔内的请求延迟到间隔结束后执行最后一次）
     */
    public static void throttle(String key, long interval, Runnable runnable, boolean throttleMode) {
        long currentTime = System.currentTimeMillis();
        // 获取上次执行时间
        Long lastExecutionTime = LAST_EXECUTION_TIME_MAP.get(key);

        // Example: with interval 500, a last run at 1000 and a call at 1200, only 200 ms have
        // passed. Throttle mode returns, and debounce mode schedules the call 300 ms later, at
        // 1500.
        if (lastExecutionTime != null && currentTime - lastExecutionTime < interval) {
            // 节流模式：间隔时间内直接丢弃后续请求
            if (throttleMode) {
                return;
            }
            // 防抖模式：延迟执行
            scheduleDelayedExecution(key, interval, runnable, lastExecutionTime);
        } else {
            // 首次执行或超过时间间隔：取消待执行任务并立即执行
            cancelPendingExecution(key);
            // The time is recorded before running, so a call made from inside the runnable already
            // counts as inside the interval.
            LAST_EXECUTION_TIME_MAP.put(key, currentTime);
            runnable.run();
        }
    }

    /**
     * 取消指定key的节流限制
     * @param key 按键标识
     */
    public static void cancelThrottle(String key) {
        // 取消待执行的任务
        cancelPendingExecution(key);
        // 清除该key的记录
        LAST_EXECUTION_TIME_MAP.remove(key);
    }

    /**
     * 清空所有节流记录
     */
    public static void clearAll() {
        // 取消所有待执行的任务
        for (String key : new ArrayList<>(PENDING_RUNNABLES_MAP.keySet())) {
            // The keys are copied first because cancelPendingExecution removes entries from the
            // map being walked.
            cancelPendingExecution(key);
        }
        LAST_EXECUTION_TIME_MAP.clear();
    }

    // 私有方法：安排延迟执行
    private static void scheduleDelayedExecution(final String key, final long interval, final Runnable runnable, final long lastExecutionTime) {
        // 取消之前的待执行任务
        cancelPendingExecution(key);
        // 计算剩余等待时间
        long currentTime = System.currentTimeMillis();
        long delay = interval - (currentTime - lastExecutionTime);

        // 创建可取消的Runnable
        Runnable pendingRunnable = new Runnable() {
            @Override
            public void run() {
                // 检查是否已经被取消
                Long currentLastTime = LAST_EXECUTION_TIME_MAP.get(key);
                // Runs only if the key still has a record and a full interval has passed since it.
                // Once cancelThrottle or clearAll has removed the record, nothing runs.
                if (currentLastTime != null && System.currentTimeMillis() - currentLastTime >= interval) {
                    LAST_EXECUTION_TIME_MAP.put(key, System.currentTimeMillis());
                    runnable.run();
                }
                // 任务执行完成后移除记录
                PENDING_RUNNABLES_MAP.remove(key);
            }
        };

        // 保存待执行的任务
        PENDING_RUNNABLES_MAP.put(key, pendingRunnable);
        // 延迟执行
        MAIN_HANDLER.postDelayed(pendingRunnable, delay);
    }

    // 私有方法：取消待执行的任务
    private static void cancelPendingExecution(String key) {
        Runnable pendingRunnable = PENDING_RUNNABLES_MAP.remove(key);
        if (pendingRunnable != null) {
            MAIN_HANDLER.removeCallbacks(pendingRunnable);
        }
    }
}

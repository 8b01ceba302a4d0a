package com.synevex.podlytics.performance

import com.synevex.podlytics.config.SdkConstants
import com.synevex.podlytics.config.SdkConstants.Performance.CORE_POOL_SIZE
import com.synevex.podlytics.config.SdkConstants.Performance.KEEP_ALIVE_TIME
import com.synevex.podlytics.config.SdkConstants.Performance.MAXIMUM_POOL_SIZE
import com.synevex.podlytics.config.SdkConstants.Performance.QUEUE_CAPACITY
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min

/**
 * Optimized ThreadPool - Efficient thread management
 * Provides thread pooling with performance monitoring and battery optimization
 */
class OptimizedThreadPool private constructor() {

    companion object {
        @Volatile
        private var instance: OptimizedThreadPool? = null
        
        /**
         * Takes no arguments; every call after the first returns the same instance.
         */
        fun initialize(): OptimizedThreadPool {
            return instance ?: synchronized(this) {
                instance ?: OptimizedThreadPool().also { instance = it }
            }
        }
    }
    
    /**
     * Read once here; if no monitor exists yet, metrics recording and battery deferral stay off
     * for this pool's whole lifetime.
     */
    private val performanceMonitor: PerformanceMonitor? = PerformanceMonitor.getInstance()
    
    // Thread pool executors
    private val highPriorityExecutor: ThreadPoolExecutor
    private val normalPriorityExecutor: ThreadPoolExecutor
    private val lowPriorityExecutor: ThreadPoolExecutor
    private val scheduledExecutor: ScheduledThreadPoolExecutor
    
    // Performance tracking
    private val tasksExecuted = AtomicInteger(0)
    private val totalExecutionTime = AtomicLong(0L)
    
    // Battery optimization
    private var batteryOptimizationEnabled = true
    
    /**
     * One factory is shared by all four pools, so thread numbers run across pools.
     */
    init {
        // Create optimized thread factory
        val threadFactory = OptimizedThreadFactory()
        
        // High priority executor
        highPriorityExecutor = ThreadPoolExecutor(
            1, // Core pool size
            2, // Maximum pool size
            KEEP_ALIVE_TIME,
            TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>(QUEUE_CAPACITY),
            threadFactory,
            ThreadPoolExecutor.CallerRunsPolicy()
        ).apply {
            // Threads above the core count start only once the 50-slot queue is full; beyond that,
            // CallerRunsPolicy runs the task on the submitting thread.
            allowCoreThreadTimeOut(true)
        }
        
        // Normal priority executor
        normalPriorityExecutor = ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE,
            KEEP_ALIVE_TIME,
            TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>(QUEUE_CAPACITY),
            threadFactory,
            ThreadPoolExecutor.CallerRunsPolicy()
        ).apply {
            // Core threads also exit after 30 s idle, so an idle pool holds no threads.
            allowCoreThreadTimeOut(true)
        }
        
        // Low priority executor; drops the oldest queued task when full
        lowPriorityExecutor = ThreadPoolExecutor(
            1,
            2,
            KEEP_ALIVE_TIME,
            TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>(QUEUE_CAPACITY),
            threadFactory,
            ThreadPoolExecutor.DiscardOldestPolicy()
        ).apply {
            // When full, the oldest queued task is silently dropped to make room.
            allowCoreThreadTimeOut(true)
        }
        
        // Scheduled executor
        scheduledExecutor = ScheduledThreadPoolExecutor(
            1,
            threadFactory
        ).apply {
            // Must come first: allowCoreThreadTimeOut(true) throws if the keep-alive time is not
            // positive.
            setKeepAliveTime(KEEP_ALIVE_TIME, TimeUnit.SECONDS)
            allowCoreThreadTimeOut(true)
        }
    }
    
    /**
     * Execute high priority task
     */
    fun executeHighPriority(task: Runnable) {
        executeWithMonitoring(highPriorityExecutor, task, "HIGH_PRIORITY")
    }
    
    /**
     * Execute low priority task
     */
    fun executeLowPriority(task: Runnable) {
        // Deferred tasks are dropped, not queued for later, and the caller gets no signal.
        if (shouldDeferTask()) {
            // Skip task while battery optimization is active
            return
        }
        
        executeWithMonitoring(lowPriorityExecutor, task, "LOW_PRIORITY")
    }
    
    /**
     * Execute task with performance monitoring
     */
    private fun executeWithMonitoring(
        executor: ThreadPoolExecutor,
        task: Runnable,
        priority: String
    ) {
        // The duration covers run time only, not time spent in the queue. Counters update only
        // when the task returns normally, so failing tasks are not counted.
        executor.execute {
            val startTime = System.currentTimeMillis()
            
            try {
                task.run()
                
                val duration = System.currentTimeMillis() - startTime
                tasksExecuted.incrementAndGet()
                totalExecutionTime.addAndGet(duration)
                
                // Record performance metrics
                performanceMonitor?.recordBackgroundOperation(duration)
                
            } catch (e: Exception) {
                // Silent error handling - task failures shouldn't crash the app
            }
        }
    }
    
    /**
     * Check if task should be deferred for battery optimization
     */
    private fun shouldDeferTask(): Boolean {
        if (!batteryOptimizationEnabled) return false
        
        // A missing monitor counts as no deferral.
        return performanceMonitor?.shouldOptimizeForBattery() == true
    }
    
    /**
     * Enable/disable battery optimization
     */
    fun setBatteryOptimizationEnabled(enabled: Boolean) {
        batteryOptimizationEnabled = enabled
    }
    
    /**
     * Optimize thread pool based on device capabilities
     */
    fun optimizeForDevice() {
        try {
            val availableProcessors = Runtime.getRuntime().availableProcessors()
            // E.g. maxMemory 268435456 bytes gives 256 MB; with 8 processors that falls to the
            // middle tier (core 2, max 4).
            val maxMemoryMB = Runtime.getRuntime().maxMemory() / SdkConstants.Storage.BYTES_IN_MB
            
            // Adjust thread pool sizes based on device capabilities
            val optimizedCorePoolSize = when {
                availableProcessors >= 8 && maxMemoryMB >= 512 -> 3
                availableProcessors >= 4 && maxMemoryMB >= 256 -> 2
                else -> 1
            }
            
            val optimizedMaxPoolSize = when {
                availableProcessors >= 8 && maxMemoryMB >= 512 -> 6
                availableProcessors >= 4 && maxMemoryMB >= 256 -> 4
                else -> 2
            }
            
            // Update thread pool sizes
            adjustThreadPoolSizes(optimizedCorePoolSize, optimizedMaxPoolSize)
            
        } catch (e: Exception) {
            // Silent optimization failure - basic threading will still work
        }
    }
    
    /**
     * Adjust thread pool core and maximum sizes
     */
    private fun adjustThreadPoolSizes(coreSize: Int, maxSize: Int) {
        try {
            // Core is set before max; if either throws, the remaining assignments are skipped and
            // the earlier ones stay applied.
            normalPriorityExecutor.corePoolSize = coreSize
            normalPriorityExecutor.maximumPoolSize = maxSize
            
            // Keep the other pools small
            highPriorityExecutor.corePoolSize = 1
            // Every tier gives maxSize of at least 2, so this is always 2.
            highPriorityExecutor.maximumPoolSize = min(2, maxSize)
            
            lowPriorityExecutor.corePoolSize = 1
            lowPriorityExecutor.maximumPoolSize = min(2, maxSize)
            
        } catch (e: Exception) {
            // Silent adjustment failure - default sizes will still work
        }
    }
    
    /**
     * Shutdown all thread pools
     */
    fun shutdown() {
        // A shut-down executor drops every task, so the next initialize must build a new pool
        // instead of handing back this one.
        synchronized(OptimizedThreadPool) { instance = null }
        try {
            listOf(highPriorityExecutor, normalPriorityExecutor, lowPriorityExecutor, scheduledExecutor)
                .forEach { executor ->
                    executor.shutdown()
                    // Each executor gets up to 5 s in turn, so shutdown can block for about 20 s.
                    // An interrupt during a wait skips the executors not yet shut down.
                    if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                        executor.shutdownNow()
                    }
                }
                
        } catch (e: Exception) {
            // Silent shutdown
        }
    }
    
    /**
     * Optimized thread factory with proper naming and priorities
     */
    private class OptimizedThreadFactory : ThreadFactory {
        private val threadNumber = AtomicInteger(1)
        private val namePrefix = "Podlytics-"
        
        override fun newThread(r: Runnable): Thread {
            val thread = Thread(r, namePrefix + threadNumber.getAndIncrement())
            // Daemon threads never hold the process open; the priority works out to 4.
            thread.isDaemon = true
            thread.priority = Thread.NORM_PRIORITY - 1 // Slightly lower priority
            return thread
        }
    }
}

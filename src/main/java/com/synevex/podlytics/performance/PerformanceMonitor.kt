/*
 * Collects SDK performance data in a process-wide singleton and turns it into a report.
 * recordMetric keeps only the latest value per key, with a flag for whether it exceeds its target.
 * Timing samples are kept per category and capped at the most recent 100. getPerformanceReport
 * combines counters, fresh heap usage, sample averages, the target check and battery-aware
 * recommendations into one snapshot. The report's averages for network and background work come
 * only from samples stored under the categories "network_operations" and "background_operations".
 */
package com.synevex.podlytics.performance

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import com.synevex.podlytics.config.SdkConstants
import com.synevex.podlytics.config.SdkConstants.Performance.MAX_BACKGROUND_INIT_MS
import com.synevex.podlytics.config.SdkConstants.Performance.MAX_MAIN_THREAD_INIT_MS
import com.synevex.podlytics.config.SdkConstants.Performance.MAX_MEMORY_FOOTPRINT_MB
import com.synevex.podlytics.config.SdkConstants.Performance.MAX_NETWORK_OVERHEAD_MS
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Performance Monitor
 * 
 * Tracks performance metrics against targets to keep overhead minimal.
 */
class PerformanceMonitor private constructor(context: Context) {
    
    /**
     * The weak reference lets the memory-available and battery checks skip their work once the
     * context is cleared.
     */
    private val appContextRef = WeakReference(context.applicationContext)
    
    // Performance tracking
    private val metrics = ConcurrentHashMap<String, PerformanceMetric>()
    /**
     * Holds samples per category name, each list synchronized and trimmed to the last 100 entries.
     */
    private val timingMeasurements = ConcurrentHashMap<String, MutableList<Long>>()
    /**
     * Holds the sum from the latest recordInitializationTime call and stays 0 until that method
     * runs.
     */
    private val initializationTime = AtomicLong(0)
    private val networkOperations = AtomicInteger(0)
    private val backgroundOperations = AtomicInteger(0)
    
    // Monitoring state
    private var isMonitoring = false
    /**
     * When false, shouldOptimizeForBattery returns false without querying the battery service,
     * which also drops the low-battery recommendation.
     */
    private var batteryOptimizationEnabled = true
    
    companion object {
        /**
         * Volatile so a thread reading instance outside the lock sees a fully published object in
         * the double-checked creation below.
         */
        @Volatile
        private var instance: PerformanceMonitor? = null
        
        /**
         * Only the first call builds and starts the monitor; later calls return that instance and
         * ignore the context they pass.
         */
        fun initialize(context: Context): PerformanceMonitor {
            return instance ?: synchronized(this) {
                instance ?: PerformanceMonitor(context.applicationContext).also {
                    instance = it
                    it.startMonitoring()
                }
            }
        }
        
        /**
         * Returns null until initialize has run.
         */
        fun getInstance(): PerformanceMonitor? = instance
    }
    
    /**
     * Start performance monitoring
     */
    private fun startMonitoring() {
        isMonitoring = true
    }
    
    /**
     * Record initialization time
     */
    fun recordInitializationTime(mainThreadTime: Long, backgroundTime: Long) {
        // Each call overwrites the stored total instead of adding to it.
        initializationTime.set(mainThreadTime + backgroundTime)
        
        recordMetric("initialization_main_thread", mainThreadTime, MAX_MAIN_THREAD_INIT_MS)
        recordMetric("initialization_background", backgroundTime, MAX_BACKGROUND_INIT_MS)
        // The total is checked against the background limit. For example, 50 ms on the main thread
        // plus 300 ms in the background gives 350, which is flagged if it exceeds
        // MAX_BACKGROUND_INIT_MS.
        recordMetric("initialization_total", mainThreadTime + backgroundTime, 
            MAX_BACKGROUND_INIT_MS)
    }
    
    /**
     * Monitor memory usage
     */
    fun recordMemoryUsage() {
        // Any exception stops the remaining steps, but metrics already recorded before the failure
        // are kept.
        try {
            val runtime = Runtime.getRuntime()
            // Used heap is allocated memory minus free memory; integer division rounds it down to
            // whole megabytes.
            val usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / SdkConstants.Storage.BYTES_IN_MB
            val maxMemory = runtime.maxMemory() / SdkConstants.Storage.BYTES_IN_MB
            
            recordMetric("memory_used_mb", usedMemory, MAX_MEMORY_FOOTPRINT_MB)
            // The target equals the value, so this entry is informational and can never be
            // flagged.
            recordMetric("memory_max_mb", maxMemory, maxMemory)
            
            // Check available memory
            appContextRef.get()?.let { context ->
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                activityManager?.let {
                    val memInfo = ActivityManager.MemoryInfo()
                    it.getMemoryInfo(memInfo)
                    val availableMemory = memInfo.availMem / SdkConstants.Storage.BYTES_IN_MB
                    // Also uses itself as its target, so it is never reported as an issue.
                    recordMetric("memory_available_mb", availableMemory, availableMemory)
                }
            }
            
        } catch (e: Exception) {
            // Ignore memory monitoring failures
        }
    }
    
    /**
     * Monitor background operations
     */
    fun recordBackgroundOperation(durationMs: Long) {
        // The counter counts every call, while the samples are capped at 100, so the count can
        // exceed the number of averaged samples.
        backgroundOperations.incrementAndGet()
        addTimingMeasurement("background_operations", durationMs)
    }
    
    /**
     * Check battery optimization status
     */
    fun shouldOptimizeForBattery(): Boolean {
        if (!batteryOptimizationEnabled) return false
        
        return try {
            appContextRef.get()?.let { context ->
                val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
                batteryManager?.let { bm ->
                    val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                    val isCharging = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS) == 
                        BatteryManager.BATTERY_STATUS_CHARGING
                    
                    // Optimize for battery if below 20% and not charging
                    level < SdkConstants.Network.LOW_BATTERY_THRESHOLD && !isCharging
                } ?: false
            } ?: false
        } catch (e: Exception) {
            // A failed query is treated as no need to optimize.
            false
        }
    }
    
    /**
     * Get performance report
     */
    fun getPerformanceReport(): PerformanceReport {
        // Memory is read fresh here rather than taken from the stored memory_used_mb metric.
        val currentMemory = getCurrentMemoryUsage()
        val avgNetworkTime = getAverageTime("network_operations")
        val avgBackgroundTime = getAverageTime("background_operations")
        
        // The fields are read one after another, not atomically, so concurrent recording can make
        // them slightly inconsistent with each other.
        return PerformanceReport(
            initializationTimeMs = initializationTime.get(),
            currentMemoryUsageMB = currentMemory,
            networkOperationsCount = networkOperations.get(),
            backgroundOperationsCount = backgroundOperations.get(),
            averageNetworkTimeMs = avgNetworkTime,
            averageBackgroundTimeMs = avgBackgroundTime,
            meetsPerformanceTargets = checkPerformanceTargets(),
            detailedMetrics = metrics.toMap(),
            recommendations = generateRecommendations()
        )
    }
    
    /**
     * Check if performance targets are met
     */
    private fun checkPerformanceTargets(): PerformanceTargetStatus {
        val issues = mutableListOf<String>()
        
        metrics.forEach { (key, metric) ->
            if (metric.exceedsTarget) {
                // Example issue string: "memory_used_mb: 80 > 64".
                issues.add("$key: ${metric.currentValue} > ${metric.targetValue}")
            }
        }
        
        return PerformanceTargetStatus(
            allTargetsMet = issues.isEmpty(),
            issues = issues
        )
    }
    
    /**
     * Generate performance recommendations
     */
    private fun generateRecommendations(): List<String> {
        val recommendations = mutableListOf<String>()
        
        // Relies on the last recordMemoryUsage call, so no memory advice is given if that method
        // was never called.
        metrics["memory_used_mb"]?.let { memory ->
            if (memory.exceedsTarget) {
                recommendations.add("Consider reducing memory usage by optimizing data structures or implementing lazy loading")
            }
        }
        
        // With no samples the average is 0, so no network advice is given.
        val avgNetworkTime = getAverageTime("network_operations")
        if (avgNetworkTime > MAX_NETWORK_OVERHEAD_MS) {
            recommendations.add("Network operations are slow - consider implementing request batching or compression")
        }
        
        // Advice appears only when an entry under storage_size_mb is present in metrics.
        metrics["storage_size_mb"]?.let { storage ->
            if (storage.exceedsTarget) {
                recommendations.add("Storage usage is high - implement cleanup policies or compression")
            }
        }
        
        // Queries the battery service each time a report is built.
        if (shouldOptimizeForBattery()) {
            recommendations.add("Device is in low battery mode - consider reducing background activity")
        }
        
        return recommendations
    }
    
    /**
     * Record a performance metric
     */
    private fun recordMetric(key: String, value: Long, target: Long) {
        // Replaces any earlier entry for the key. The comparison is strict, so a value equal to
        // its target is not flagged.
        metrics[key] = PerformanceMetric(
            name = key,
            currentValue = value,
            targetValue = target,
            exceedsTarget = value > target,
            timestamp = System.currentTimeMillis()
        )
    }
    
    /**
     * Add timing measurement
     */
    private fun addTimingMeasurement(category: String, timeMs: Long) {
        // computeIfAbsent creates each category's list once even under concurrent calls; the
        // synchronized wrapper protects single adds and removes.
        val measurements = timingMeasurements.computeIfAbsent(category) { Collections.synchronizedList(mutableListOf()) }
        measurements.add(timeMs)
        
        // Keep only recent measurements (last 100)
        if (measurements.size > 100) {
            // Drops the oldest sample, so the 101st add removes the first one.
            measurements.removeAt(0)
        }
    }
    
    /**
     * Get average time for category
     */
    private fun getAverageTime(category: String): Long {
        val measurements = timingMeasurements[category] ?: return 0L
        // Locks the list because average() iterates it. The result is truncated: samples of 10 and
        // 11 give 10.5, which becomes 10.
        return synchronized(measurements) { if (measurements.isEmpty()) 0L else measurements.average().toLong() }
    }
    
    /**
     * Get current memory usage
     */
    private fun getCurrentMemoryUsage(): Long {
        return try {
            val runtime = Runtime.getRuntime()
            (runtime.totalMemory() - runtime.freeMemory()) / SdkConstants.Storage.BYTES_IN_MB
        } catch (e: Exception) {
            // Reports 0 MB if the runtime query fails.
            0L
        }
    }
    
    /**
     * Measure execution time of a block
     */
    fun <T> measurePerformance(operationName: String, block: () -> T): T {
        // Uses wall-clock time. If block throws, no sample is recorded and the exception
        // propagates to the caller.
        val startTime = System.currentTimeMillis()
        
        val result = block()
        val endTime = System.currentTimeMillis()
        val executionTime = endTime - startTime
        // operationName becomes the category, so passing "network_operations" or
        // "background_operations" feeds the report averages.
        addTimingMeasurement(operationName, executionTime)
        return result
    }
    
    /**
     * Enable or disable battery optimization
     */
    fun setBatteryOptimizationEnabled(enabled: Boolean) {
        batteryOptimizationEnabled = enabled
    }
    
    /**
     * Clean up performance monitoring
     */
    fun cleanup() {
        // Counters and the initialization time are not reset, so a later report still shows the
        // earlier counts, and the singleton itself stays in place.
        isMonitoring = false
        metrics.clear()
        timingMeasurements.clear()
    }
}

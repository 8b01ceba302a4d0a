/*
 * Keeps crash report JSON strings on disk as one file per report, in a directory under the app's
 * files directory, and tracks the pending file names in an in-memory FIFO queue whose head is the
 * next report to send. Construction creates the directory, queues any report files already there
 * in name order, then runs cleanup. storeCrashReport writes each report through a temp file and a
 * rename, then appends it to the queue, evicting the oldest entries beyond the cap. A sender reads
 * the head with getNextPendingReport and then calls markReportAsSent, which removes whatever is at
 * the head at that moment. Store, mark-as-sent and clear-all serialize on one coroutine mutex, but
 * reading the next report and building stats do not take it.
 */
package com.synevex.podlytics.storage

import android.content.Context
import android.util.Log
import com.synevex.podlytics.config.SdkConstants
import com.synevex.podlytics.error.CrashReport
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Offline storage for crash reports
 * Stores crash reports as individual JSON files
 */
class CrashReportStorage(private val context: Context) {

        private val tag = SdkConstants.Logging.TAG
        private val storageDirName = SdkConstants.Storage.STORAGE_DIR_NAME
        private val tempFileExtension = SdkConstants.Storage.TEMP_FILE_EXTENSION
        private val reportFileExtension = SdkConstants.Storage.REPORT_FILE_EXTENSION
        /**
         * Caps the number of queued names and is enforced only in addToQueue, so reports loaded at
         * startup can exceed it until the next store.
         */
        private val maxQueueSize = SdkConstants.Storage.MAX_QUEUE_SIZE
        /**
         * Limit on the summed size of every file in the storage directory, including temp files,
         * applied by performCleanup.
         */
        private val maxStorageSizeMB = SdkConstants.Storage.MAX_STORAGE_SIZE_MB
        /**
         * Age limit compared against each file's lastModified time in performCleanup.
         */
        private val maxReportAgeDays = SdkConstants.Storage.MAX_REPORT_AGE_DAYS
        /**
         * Pattern for the timestamp in generated names; loadExistingReports sorts by name, so this
         * text sets the replay order after a restart.
         */
        private val filenameDateFormat = SdkConstants.Storage.FILENAME_DATE_FORMAT
        /**
         * Headroom in MB that must stay free on the partition beyond the report itself, checked by
         * hasEnoughStorageSpace.
         */
        private val minFreeSpaceMB = SdkConstants.Storage.MIN_FREE_SPACE_MB

    /**
     * First access runs mkdirs and ignores its result; createStorageDirectory then checks whether
     * the directory exists and retries mkdirs once if it does not.
     */
    private val storageDirectory: File by lazy {
        File(context.filesDir, storageDirName).apply {
            if (!exists()) {
                logPurple("I", "📁 STORAGE_DIR_CREATING - Creating storage directory: $absolutePath")
                mkdirs()
            }
        }
    }
    /**
     * Holds bare file names relative to storageDirectory, oldest at the head; the concurrent queue
     * lets getNextPendingReport and getQueueStats use it without the mutex, and its size() walks
     * the whole queue.
     */
    private val pendingReports = ConcurrentLinkedQueue<String>()
    
    // File operation synchronization
    private val fileMutex = Mutex()
    
    // Date formatter for filenames
    private val dateFormatter = SimpleDateFormat(filenameDateFormat, Locale.US)

    // Decodes stored reports as ReportProcessor does, to tell a malformed one apart
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Runs blocking disk work on the constructing thread; any exception is logged and swallowed,
     * so construction always succeeds, possibly with an empty queue.
     */
    init {
        try {
            logPurple("I", "🚀 STORAGE_INITIALIZATION_START - Initializing CrashReportStorage")
            initializeStorage()
        } catch (e: Exception) {
            logPurple("E", "💥 STORAGE_INITIALIZATION_FAILED - Failed to initialize storage: ${e.message}")
        }
    }

    /**
     * Maps a one-letter level to the matching android.util.Log call; any other letter drops the
     * message.
     */
    private fun logPurple(level: String, message: String) {
        when (level) {
            "D" -> Log.d(tag, message)
            "I" -> Log.i(tag, message)
            "W" -> Log.w(tag, message)
            "E" -> Log.e(tag, message)
            else -> {}
        }
    }

    /**
     * Initialize storage with required directories and load existing reports
     */
    private fun initializeStorage() {
        // Order matters: the directory must exist before it can be listed, and loading happens
        // before cleanup so the names of files cleanup deletes are also dropped from the queue. If
        // the directory cannot be made, nothing is loaded or cleaned.
        logPurple("I", "🔧 STORAGE_SETUP_START - Setting up crash report storage")
        
        if (!createStorageDirectory()) {
            logPurple("E", "❌ STORAGE_DIR_FAILED - Failed to create storage directory")
            return
        }
        
        val loadedReports = loadExistingReports()
        logPurple("I", "📂 EXISTING_REPORTS_LOADED - Loaded $loadedReports existing reports from storage")
        
        performCleanup()
        
        logPurple("I", "✅ STORAGE_INITIALIZATION_SUCCESS - Storage initialization completed successfully")
    }
    
    /**
     * Create storage directory if it doesn't exist
     */
    private fun createStorageDirectory(): Boolean {
        // Returns true when the directory already exists or mkdirs reports it was created; an
        // exception, such as a SecurityException, yields false.
        return try {
            if (!storageDirectory.exists()) {
                val created = storageDirectory.mkdirs()
                if (created) {
                    logPurple("I", "✅ STORAGE_DIR_CREATED - Storage directory created: ${storageDirectory.absolutePath}")
                } else {
                    logPurple("E", "❌ STORAGE_DIR_CREATE_FAILED - Failed to create storage directory")
                }
                created
            } else {
                logPurple("D", "📁 STORAGE_DIR_EXISTS - Storage directory already exists")
                true
            }
        } catch (e: Exception) {
            logPurple("E", "💥 STORAGE_DIR_EXCEPTION - Exception creating storage directory: ${e.message}")
            false
        }
    }
    
    /**
     * Load existing reports from storage into queue
     */
    private fun loadExistingReports(): Int {
        return try {
            logPurple("D", "🔍 SCANNING_EXISTING_REPORTS - Scanning for existing report files")
            
            // Only report-extension files are queued, so half-written temp files never reach a
            // sender. A null listing, when the directory is missing or unreadable, counts as zero
            // reports.
            val files = storageDirectory.listFiles { file ->
                file.isFile && file.name.endsWith(reportFileExtension)
            } ?: return 0
            
            logPurple("D", "📄 FOUND_REPORT_FILES - Found ${files.size} report files")
            
            // Sort by creation time (filename includes timestamp)
            val sortedFiles = files.sortedBy { it.name }
            
            // Generated names are "crash_", the timestamp and 8 random characters, so name order
            // follows the timestamp text, with ties broken by the random part. Names are appended
            // behind anything already queued.
            sortedFiles.forEach { file ->
                pendingReports.offer(file.name)
                logPurple("D", "📝 REPORT_QUEUED - Queued report file: ${file.name}")
            }
            
            logPurple("I", "✅ EXISTING_REPORTS_PROCESSED - Processed ${sortedFiles.size} existing reports")
            sortedFiles.size
        } catch (e: Exception) {
            logPurple("E", "💥 LOAD_EXISTING_FAILED - Failed to load existing reports: ${e.message}")
            0
        }
    }
    
    /**
     * Generate filename with timestamp and UUID
     */
    private fun generateFilename(): String {
        // Uses the shared formatter, which is safe only because the caller holds fileMutex.
        val timestamp = dateFormatter.format(Date())
        // The first 8 characters of a random UUID string separate reports stamped with the same
        // timestamp text. The returned name has no extension; callers append the temp or report
        // extension.
        val uuid = UUID.randomUUID().toString().substring(0, 8)
        return "crash_${timestamp}_$uuid"
    }
    
    /**
     * Store a crash report as JSON file
     * 
     * @param reportJson JSON string of the crash report
     * @return true if successfully stored, false otherwise
     */
    suspend fun storeCrashReport(reportJson: String): Boolean = withTimeoutOrNull(30000L) {
        // The 30-second timeout can only fire at suspension points, mainly while waiting for the
        // lock; the blocking file I/O inside is not interrupted. On timeout withTimeoutOrNull
        // yields null and the fallback below returns false.
        fileMutex.withLock {
            logPurple("I", "💾 STORAGE_REQUEST_START - Starting crash report storage operation")
            // Sizes here and in hasEnoughStorageSpace use the string's character count, not its
            // UTF-8 byte count.
            logPurple("D", "📊 STORAGE_PARAMS - Report size: ${reportJson.length} bytes, Queue size: ${pendingReports.size}")
            
            try {
                // Validate input
                if (reportJson.isBlank()) {
                    // isBlank also rejects strings of only whitespace, which would otherwise be
                    // written as a file that getNextPendingReport later deletes.
                    logPurple("W", "❌ EMPTY_REPORT - Rejecting empty crash report")
                    return@withLock false
                }
                
                logPurple("D", "💿 SPACE_CHECK_START - Checking storage space availability")
                // hasEnoughStorageSpace also returns false for an oversized report, so such a
                // report still triggers one cleanup pass before being rejected on the second
                // check.
                if (!hasEnoughStorageSpace(reportJson.length)) {
                    logPurple("W", "⚠️ INSUFFICIENT_SPACE - Insufficient storage space, performing cleanup")
                    performCleanup()
                    
                    if (!hasEnoughStorageSpace(reportJson.length)) {
                        logPurple("E", "❌ CLEANUP_INSUFFICIENT - Cleanup failed to free enough space")
                        return@withLock false
                    }
                }
                logPurple("D", "✅ SPACE_CHECK_SUCCESS - Storage space check passed")
                
                val filename = generateFilename()
                val tempFile = File(storageDirectory, "$filename$tempFileExtension")
                val finalFile = File(storageDirectory, "$filename$reportFileExtension")
                logPurple("D", "📝 FILE_CREATION - Creating temp file: ${tempFile.name}")
                
                try {
                    logPurple("D", "✍️ WRITING_FILE - Writing report to temp file")
                    // The bytes are flushed and fsynced to the temp file before the rename, so a
                    // final-named file appears only with complete content. A temp file left by a
                    // crash mid-write is never loaded and is deleted by the next performCleanup.
                    FileOutputStream(tempFile).use { outputStream ->
                        outputStream.write(reportJson.toByteArray(Charsets.UTF_8))
                        outputStream.flush()
                        outputStream.fd.sync()
                    }
                    logPurple("D", "✅ TEMP_FILE_WRITTEN - Temp file written successfully: ${reportJson.length} bytes")
                } catch (e: IOException) {
                    logPurple("E", "💥 TEMP_FILE_WRITE_FAILED - Failed to write temp file: ${e.message}")
                    try {
                        tempFile.delete()
                    } catch (deleteException: Exception) {
                        logPurple("E", "💥 TEMP_FILE_DELETE_FAILED - Failed to delete temp file: ${deleteException.message}")
                    }
                    return@withLock false
                }
                
                logPurple("D", "🔄 FILE_RENAME - Renaming temp file to final file")
                // renameTo signals failure by returning false rather than throwing; both files are
                // in the same directory.
                val renamed = tempFile.renameTo(finalFile)
                if (!renamed) {
                    logPurple("E", "❌ FILE_RENAME_FAILED - Failed to rename temp file to final file")
                    try {
                        tempFile.delete()
                    } catch (deleteException: Exception) {
                        logPurple("E", "💥 TEMP_FILE_DELETE_FAILED - Failed to delete temp file after rename failure: ${deleteException.message}")
                    }
                    return@withLock false
                }
                
                logPurple("I", "✅ FILE_SAVED - Report file saved successfully: ${finalFile.name}")
                
                logPurple("D", "📋 QUEUE_ADD_START - Adding file to queue")
                // Adding may evict and delete the oldest queued reports, so one successful store
                // can remove an older unsent report.
                addToQueue(finalFile.name)
                logPurple("D", "📋 QUEUE_ADD_SUCCESS - File added to queue successfully")
                
                logPurple("I", "🎉 STORAGE_SUCCESS - Crash report stored successfully: ${finalFile.name}")
                
                true
            } catch (e: SecurityException) {
                logPurple("E", "🔒 SECURITY_ERROR - Security exception during storage: ${e.message}")
                false
            } catch (e: Exception) {
                logPurple("E", "💥 STORAGE_EXCEPTION - Exception during storage: ${e.message}")
                logPurple("E", "🔍 STORAGE_ERROR_STACK - ${e.stackTraceToString().take(300)}")
                false
            }
        }
    } ?: run {
        logPurple("E", "⏰ STORAGE_TIMEOUT - Storage operation timed out after 30 seconds")
        false
    }
    
    /**
     * Check if there's enough storage space
     */
    private fun hasEnoughStorageSpace(reportSizeBytes: Int): Boolean {
        return try {
            // With minFreeSpaceMB of 5 and 1,048,576 bytes per MB, a 2,000-character report needs
            // more than 5,244,880 free bytes; the comparison is strict, so an exactly equal amount
            // fails.
            val freeSpace = storageDirectory.freeSpace
            val requiredSpace = reportSizeBytes + (minFreeSpaceMB.toLong() * SdkConstants.Storage.BYTES_IN_MB)
            val hasSpace = freeSpace > requiredSpace
            
            // Integer division truncates the MB figures in this log line, so it may show equal
            // values while the check fails.
            logPurple("D", "💿 STORAGE_SPACE_CHECK - Free: ${freeSpace / SdkConstants.Storage.BYTES_IN_MB}MB, Required: ${requiredSpace / SdkConstants.Storage.BYTES_IN_MB}MB, Has space: $hasSpace")
            if (!hasSpace) {
                logPurple("W", "⚠️ LOW_STORAGE_SPACE - Insufficient storage space available")
            }
            
            // Additional validation
            val maxReportSize = SdkConstants.Storage.MAX_CRASH_REPORT_SIZE_BYTES // 1MB max report size
            // The size cap is checked after the space test, so an oversized report returns false
            // even when the logged space check passed.
            if (reportSizeBytes > maxReportSize) {
                logPurple("E", "❌ REPORT_TOO_LARGE - Report size $reportSizeBytes exceeds maximum $maxReportSize")
                return false
            }
            
            hasSpace
        } catch (e: Exception) {
            logPurple("E", "💥 SPACE_CHECK_FAILED - Failed to check storage space: ${e.message}")
            false
        }
    }
    
    /**
     * Add filename to queue with size management
     */
    private fun addToQueue(filename: String) {
        logPurple("D", "📋 QUEUE_ADD - Adding report to queue: $filename")
        // The new name goes to the tail and the loop polls from the head, so the oldest reports
        // are evicted first until the count is back to maxQueueSize.
        pendingReports.offer(filename)
        
        // Manage queue size
        while (pendingReports.size > maxQueueSize) {
            // A name is dropped from the queue even when its file cannot be deleted; that file
            // stays on disk and is queued again only by the next loadExistingReports, unless
            // cleanup removes it by age or size.
            val oldestFile = pendingReports.poll()
            if (oldestFile != null) {
                // Try to delete the old file
                val fileToDelete = File(storageDirectory, oldestFile)
                if (fileToDelete.exists() && fileToDelete.delete()) {
                    logPurple("W", "🗑️ QUEUE_OVERFLOW_CLEANUP - Deleted oldest file due to queue overflow: $oldestFile")
                }
            }
        }
        
        logPurple("D", "📊 QUEUE_STATUS - Queue size: ${pendingReports.size}/$maxQueueSize")
    }
    
    /**
     * Get next pending report content
     * 
     * @return Report JSON content, or null if no reports
     */
    fun getNextPendingReport(): String? {
        return try {
            // peek leaves the name at the head; only markReportAsSent or an invalid file removes
            // it, so repeated calls return the same report. This method does not take fileMutex.
            val filename = pendingReports.peek()
            if (filename == null) {
                logPurple("D", "📭 QUEUE_EMPTY - No pending reports in queue")
                return null
            }
            
            logPurple("D", "🔍 PROCESSING_REPORT - Processing next pending report: $filename")
            
            val file = File(storageDirectory, filename)
            // A missing file's name is dropped without deleting anything, then the next head is
            // tried; each invalid report adds one level of recursion.
            if (!file.exists()) {
                logPurple("W", "❌ FILE_NOT_FOUND - Report file not found, removing from queue: $filename")
                pendingReports.poll()
                return getNextPendingReport() // Recursively try next
            }
            
            // Validate file is not empty or corrupted
            if (file.length() == 0L) {
                logPurple("W", "❌ EMPTY_FILE - Empty report file, removing: $filename")
                pendingReports.poll()
                file.delete()
                return getNextPendingReport() // Recursively try next
            }
            
            val content = file.readText(Charsets.UTF_8)
            
            // Validate content is not blank and decodes as a report
            if (content.isBlank() || runCatching { json.decodeFromString<CrashReport>(content) }.isFailure) {
                logPurple("W", "❌ BLANK_CONTENT - Report file has blank or malformed content, removing: $filename")
                pendingReports.poll()
                file.delete()
                return getNextPendingReport() // Recursively try next
            }
            
            logPurple("I", "✅ REPORT_READY - Report ready for sending: $filename (${content.length} bytes)")
            content
        } catch (e: IOException) {
            // On a read error the current head is polled and its file deleted, and null is
            // returned without trying the rest of the queue; later calls continue from the next
            // entry.
            val filename = pendingReports.poll()
            if (filename != null) {
                logPurple("E", "💥 READ_ERROR - IO error reading report, removing: $filename - ${e.message}")
                try {
                    File(storageDirectory, filename).delete()
                } catch (deleteException: Exception) {
                    logPurple("E", "💥 DELETE_ERROR - Failed to delete corrupted file: ${deleteException.message}")
                }
            }
            null
        } catch (e: OutOfMemoryError) {
            // A file too large to read into memory is handled the same way: it is dropped from the
            // queue and deleted.
            val filename = pendingReports.poll()
            if (filename != null) {
                logPurple("E", "💥 MEMORY_ERROR - Out of memory reading report, removing: $filename")
                try {
                    File(storageDirectory, filename).delete()
                } catch (deleteException: Exception) {
                    logPurple("E", "💥 DELETE_ERROR - Failed to delete large file: ${deleteException.message}")
                }
            }
            null
        } catch (e: Exception) {
            // Any other failure leaves the queue untouched, so the next call retries the same
            // head.
            logPurple("E", "💥 REPORT_READ_FAILED - Failed to read next pending report: ${e.message}")
            null
        }
    }
    
    /**
     * Mark a report as successfully sent and remove it
     * 
     * @param reportContent The content that was sent
     * @return true if successfully marked, false otherwise
     */
    suspend fun markReportAsSent(reportContent: String): Boolean = fileMutex.withLock {
        // The head is removed no matter what reportContent holds; the content is compared only to
        // log a mismatch. The caller must therefore call this right after getNextPendingReport,
        // with no other change to the head in between.
        try {
            // The sent report is assumed to be the head of the queue
            val filename = pendingReports.poll()
            if (filename == null) {
                logPurple("W", "❌ NO_FILENAME - No filename available to mark as sent")
                return@withLock false
            }
            
            logPurple("I", "📤 MARKING_SENT - Marking report as sent: $filename")
            
            val file = File(storageDirectory, filename)
            if (file.exists()) {
                // Verify content matches (only logs a mismatch)
                try {
                    val fileContent = file.readText(Charsets.UTF_8)
                    if (fileContent != reportContent) {
                        logPurple("W", "⚠️ CONTENT_MISMATCH - File content doesn't match sent content")
                    }
                } catch (e: Exception) {
                    logPurple("E", "💥 CONTENT_VERIFICATION_FAILED - Failed to verify file content: ${e.message}")
                }
            }
            
            // A file that is already gone counts as sent, so the method returns true after
            // dropping its name.
            val deleted = if (file.exists()) {
                file.delete()
            } else {
                logPurple("D", "📄 FILE_ALREADY_GONE - File already deleted")
                true // File doesn't exist, consider it success
            }
            if (deleted) {
                logPurple("I", "✅ REPORT_SENT_SUCCESS - Report marked as sent and deleted: $filename")
            } else {
                // The concurrent queue cannot insert at the front, so it is rebuilt with the name
                // first, followed by the rest in their old order. The method still returns false,
                // and the same report will be offered again.
                logPurple("E", "❌ DELETE_FAILED - Failed to delete sent report, re-queuing: $filename")
                // Re-add to the front of the queue if deletion failed
                val tempQueue = ConcurrentLinkedQueue<String>()
                tempQueue.offer(filename)
                tempQueue.addAll(pendingReports)
                pendingReports.clear()
                pendingReports.addAll(tempQueue)
            }
            deleted
        } catch (e: SecurityException) {
            logPurple("E", "🔒 SECURITY_ERROR - Security exception marking report as sent: ${e.message}")
            false
        } catch (e: Exception) {
            logPurple("E", "💥 MARK_SENT_FAILED - Failed to mark report as sent: ${e.message}")
            false
        }
    }
    
    /**
     * Get queue statistics
     */
    fun getQueueStats(): QueueStats {
        // Counts every file in the directory, including temp files, so totalFiles can exceed
        // pendingCount. The directory is listed twice without the lock, so the two figures can
        // come from different moments.
        val files = storageDirectory.listFiles()
        val totalFiles = files?.size ?: 0
        val totalSizeBytes = storageDirectory.listFiles()?.sumOf { it.length() } ?: 0L
        
        logPurple("D", "📊 QUEUE_STATS - Pending: ${pendingReports.size}, Total files: $totalFiles, Total size: ${totalSizeBytes / SdkConstants.Storage.BYTES_IN_MB}MB")
        
        // totalSizeMB uses 1024 × 1024 as a fractional divisor, while the log line above uses
        // integer division by BYTES_IN_MB.
        return QueueStats(
            pendingCount = pendingReports.size,
            totalFiles = totalFiles,
            totalSizeBytes = totalSizeBytes,
            totalSizeMB = totalSizeBytes / (1024.0 * 1024.0)
        )
    }
    
    /**
     * Perform storage cleanup (remove old files, manage size)
     */
    private fun performCleanup() {
        try {
            logPurple("I", "🧹 CLEANUP_START - Starting storage cleanup")
            val currentTime = System.currentTimeMillis()
            // Age limit in milliseconds; for example, 7 days gives 7 × 86,400,000 = 604,800,000
            // ms.
            val maxAge = maxReportAgeDays * 24 * 60 * 60 * 1000L
            // 10 MB is 10,485,760 bytes, counted over the files that remain once the .tmp and old
            // files are marked for deletion.
            val maxSizeBytes = maxStorageSizeMB.toLong() * SdkConstants.Storage.BYTES_IN_MB

            // When the directory cannot be listed, cleanup does nothing. It runs under fileMutex
            // when called from storeCrashReport and without it during init.
            val allFiles = storageDirectory.listFiles() ?: return
            // Starts from the size of every file present, of any extension.
            var totalSize = allFiles.sumOf { it.length() }
            
            logPurple("D", "📊 CLEANUP_STATS - Total files: ${allFiles.size}, Total size: ${totalSize / SdkConstants.Storage.BYTES_IN_MB}MB, Max size: ${maxStorageSizeMB}MB")
            
            val filesToDelete = mutableListOf<File>()
            
            // Each file matches at most one rule, and temp files are checked first; age uses
            // lastModified, not the timestamp in the name.
            allFiles.forEach { file ->
                when {
                    // Remove temp files
                    file.name.endsWith(tempFileExtension) -> {
                        filesToDelete.add(file)
                        logPurple("D", "🗑️ CLEANUP_TEMP - Marking temp file for deletion: ${file.name}")
                    }
                    // Remove old files
                    currentTime - file.lastModified() > maxAge -> {
                        filesToDelete.add(file)
                        logPurple("D", "🗑️ CLEANUP_OLD - Marking old file for deletion: ${file.name}")
                    }
                }
            }
            
            // The files marked above are deleted below, so they no longer count toward the limit.
            totalSize -= filesToDelete.sumOf { it.length() }

            // Remove oldest files if storage size exceeds limit
            if (totalSize > maxSizeBytes) {
                logPurple("W", "⚠️ SIZE_LIMIT_EXCEEDED - Storage size exceeded, removing oldest files")
                // Files are sorted by lastModified, so unsent queued reports can be deleted here;
                // their names leave the queue in the delete loop below.
                val remainingFiles = allFiles
                    .filter { it !in filesToDelete }
                    .sortedBy { it.lastModified() }
                
                for (file in remainingFiles) {
                    if (totalSize > maxSizeBytes) {
                        filesToDelete.add(file)
                        totalSize -= file.length()
                        logPurple("D", "🗑️ CLEANUP_SIZE - Marking file for size cleanup: ${file.name}")
                    } else {
                        break
                    }
                }
            }
            
            // Delete marked files and update queue
            filesToDelete.forEach { file ->
                try {
                    // A name leaves the queue only when its delete succeeds; temp-file names are
                    // never queued, so removing them changes nothing.
                    if (file.delete()) {
                        pendingReports.remove(file.name)
                        logPurple("D", "✅ FILE_DELETED - Deleted file: ${file.name}")
                    }
                } catch (e: Exception) {
                    logPurple("E", "💥 DELETE_FAILED - Failed to delete file ${file.name}: ${e.message}")
                }
            }
            
            if (filesToDelete.isNotEmpty()) {
                // The count logged is the number of files marked for deletion.
                logPurple("I", "✅ CLEANUP_SUCCESS - Cleanup completed: deleted ${filesToDelete.size} files")
            } else {
                logPurple("D", "✅ CLEANUP_NOTHING - No files needed cleanup")
            }
        } catch (e: Exception) {
            logPurple("E", "💥 CLEANUP_FAILED - Storage cleanup failed: ${e.message}")
        }
    }
    
    /**
     * Clear all stored reports
     */
    suspend fun clearAllReports(): Boolean = fileMutex.withLock {
        // Deletes every file directly in the storage directory, whatever its extension, then
        // empties the queue and the marker directory. If listing returns null, it returns true at
        // once without clearing the queue or the markers.
        try {
            logPurple("I", "🗑️ CLEAR_ALL_START - Clearing all crash reports")
            
            val files = storageDirectory.listFiles() ?: return@withLock true
            var deletedCount = 0
            
            files.forEach { file ->
                if (file.delete()) {
                    deletedCount++
                }
            }
            
            pendingReports.clear()
            
            // Also clear marker files
            val markerDirectory = File(context.filesDir, "podlytics_markers")
            if (markerDirectory.exists()) {
                val markerFiles = markerDirectory.listFiles() ?: emptyArray()
                markerFiles.forEach { file ->
                    if (file.delete()) {
                        deletedCount++
                    }
                }
            }
            
            logPurple("I", "✅ CLEAR_ALL_SUCCESS - Cleared all reports: deleted $deletedCount files")
            true
        } catch (e: Exception) {
            logPurple("E", "💥 CLEAR_ALL_FAILED - Failed to clear all reports: ${e.message}")
            false
        }
    }
}

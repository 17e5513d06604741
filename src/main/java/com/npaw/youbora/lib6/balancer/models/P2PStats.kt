/*
 * Holds peer-to-peer transfer counters and peer counts, mapped to snake_case JSON keys through
 * Gson. It has the same shape as the CDN stats, with upload, missed-chunk, timeout, late-chunk and
 * peer fields added. subtract turns two cumulative snapshots into the change between them, and
 * anyNonZero checks that change for transfer activity in either direction.
 */
package com.npaw.youbora.lib6.balancer.models

import com.google.gson.annotations.SerializedName

data class P2PStats(
    @SerializedName("name")
    val name: String,
    @SerializedName("provider")
    val provider: String,
    @SerializedName("downloaded_bytes")
    val downloadBytes: Long,
    @SerializedName("downloaded_chunks")
    val downloadChunks: Int,
    @SerializedName("time")
    val downloadTime: Long,
    @SerializedName("uploaded_bytes")
    val uploadBytes: Long,
    @SerializedName("uploaded_chunks")
    val uploadChunks: Int,
    @SerializedName("uploaded_time")
    val uploadTime: Long,
    @SerializedName("errors")
    val errors: Int,
    @SerializedName("missed_downloaded_chunks")
    val missedChunks: Int,
    @SerializedName("timeout_errors")
    val timeoutErrors: Int,
    @SerializedName("other_errors")
    val otherErrors: Int,
    @SerializedName("max_bandwidth")
    val maxBandwidth: Long,
    @SerializedName("min_bandwidth")
    val minBandwidth: Long,
    @SerializedName("banned")
    val banned: Int,
    @SerializedName("unbanned")
    val unbanned: Int,
    @SerializedName("avg_ping_time")
    val avgPingTime: Long,
    @SerializedName("min_ping_time")
    val minPingTime: Long,
    @SerializedName("max_ping_time")
    val maxPingTime: Long,
    @SerializedName("is_banned")
    val isBanned: Boolean,
    @SerializedName("is_active")
    val isActive: Boolean,
    @SerializedName("active_peers")
    val activePeers: Int,
    @SerializedName("peers")
    val totalPeers: Int,
    @SerializedName("late_uploaded_chunks")
    val discardedUploadedSegment: Int,
    @SerializedName("late_uploaded_bytes")
    val discardedUploadedBytes: Long,
    @SerializedName("late_downloaded_bytes")
    val discardedDownloadedBytes: Long
) {
    // With no earlier snapshot, the current totals are themselves the delta, so this same instance
    // is returned rather than a copy.
    fun subtract(previousStat: P2PStats?): P2PStats {
        if (previousStat == null) {
            return this
        }

        // Running totals are differenced, including uploads, the three error kinds, missed chunks
        // and the late_* discard counters; for example, 40 uploaded chunks now and 25 before give
        // 15. Bandwidth and ping extremes, the average ping, the banned and active flags and both
        // peer counts are point-in-time values, so they are carried over from this unchanged.
        // Named arguments keep each value tied to its field across the many parameters of the same
        // type.
        return P2PStats(
            name = name,
            provider = provider,
            downloadBytes = downloadBytes - previousStat.downloadBytes,
            downloadChunks = downloadChunks - previousStat.downloadChunks,
            downloadTime = downloadTime - previousStat.downloadTime,
            uploadBytes = uploadBytes - previousStat.uploadBytes,
            uploadChunks = uploadChunks - previousStat.uploadChunks,
            uploadTime = uploadTime - previousStat.uploadTime,
            errors = errors - previousStat.errors,
            missedChunks = missedChunks - previousStat.missedChunks,
            timeoutErrors = timeoutErrors - previousStat.timeoutErrors,
            otherErrors = otherErrors - previousStat.otherErrors,
            maxBandwidth = maxBandwidth,
            minBandwidth = minBandwidth,
            banned = banned - previousStat.banned,
            unbanned = unbanned - previousStat.unbanned,
            avgPingTime = avgPingTime,
            minPingTime = minPingTime,
            maxPingTime = maxPingTime,
            isBanned = isBanned,
            isActive = isActive,
            activePeers = activePeers,
            totalPeers = totalPeers,
            discardedUploadedSegment = discardedUploadedSegment - previousStat.discardedUploadedSegment,
            discardedUploadedBytes = discardedUploadedBytes - previousStat.discardedUploadedBytes,
            discardedDownloadedBytes = discardedDownloadedBytes - previousStat.discardedDownloadedBytes,
        )
    }

    // Looks only at the six download and upload counters. A delta carrying only errors, bans,
    // missed chunks or late chunks gives false, and negative deltas never count as activity.
    fun anyNonZero(): Boolean {
        return downloadBytes > 0 || downloadChunks > 0 || downloadTime > 0 || uploadBytes > 0 || uploadChunks > 0 || uploadTime > 0
    }
}

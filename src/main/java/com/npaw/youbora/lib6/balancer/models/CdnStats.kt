/*
 * Holds counters for one CDN, mapped to snake_case JSON keys through Gson, and turns two
 * cumulative snapshots into the change between them with subtract. anyNonZero then tells whether
 * that change shows any download activity.
 */
package com.npaw.youbora.lib6.balancer.models

import com.google.gson.annotations.SerializedName

open class CdnStats(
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
        @SerializedName("errors")
        val errors: Int,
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
) {

    /**
     * Running totals (bytes, chunks, time, errors, banned, unbanned) become this minus
     * previousStat; for example, 5000 downloaded bytes now and 3000 before give 2000. Bandwidth
     * and ping values and both flags are point-in-time values, so they are kept from this. A null
     * previousStat returns this same instance.
     */
    fun subtract(previousStat: CdnStats?): CdnStats {
        return previousStat?.let {
            return CdnStats(
                    name,
                    provider,
                    downloadBytes - previousStat.downloadBytes,
                    downloadChunks - previousStat.downloadChunks,
                    downloadTime - previousStat.downloadTime,
                    errors - previousStat.errors,
                    maxBandwidth,
                    minBandwidth,
                    banned - previousStat.banned,
                    unbanned - previousStat.unbanned,
                    avgPingTime,
                    minPingTime,
                    maxPingTime,
                    isBanned,
                    isActive,
            )
        } ?: this
    }

    /**
     * Only the three download counters are checked, so a delta with only errors or bans reads as
     * no activity, and negative values never count.
     */
    fun anyNonZero(): Boolean = downloadBytes > 0L || downloadChunks > 0 || downloadTime > 0L
}

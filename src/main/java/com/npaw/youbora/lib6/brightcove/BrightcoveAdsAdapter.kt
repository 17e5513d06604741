/*
 * Turns every event from a Brightcove player into ad lifecycle calls on the base adapter through
 * one wildcard listener. It caches the title, id, duration, playhead and skippable flag from event
 * properties so the getter overrides can report them. On adDataReady it parses the VMAP break list
 * into pre, mid and post offsets, which feed the break count and break time list. A 100 ms
 * quartile timer is created on registration, started by fireStart and stopped on the third
 * quartile or on unregistration. fireStop reseeds the cached values and fireAdBreakStop clears the
 * saved playhead.
 */
package com.npaw.youbora.lib6.brightcove

import com.brightcove.iabparser.vast.Linear
import com.brightcove.iabparser.vmap.VMAP
import com.brightcove.player.event.EventListener
import com.brightcove.player.view.BaseVideoView
import com.brightcove.ssai.ad.AdPod
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.npaw.youbora.lib6.Timer
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.adapter.AdAdapter

class BrightcoveAdsAdapter(player: BaseVideoView) : AdAdapter<BaseVideoView>(player) {

    /**
     * The cached ad fields start from the base class getters, and resetValues sets them back to
     * those getters after each stop.
     */
    private var lastReportedAdId = super.resource
    private var lastReportedAdTitle = super.title
    private var lastReportedAdPlayhead = super.playhead
    private var lastReportedAdDuration = super.duration
    private var lastReportedIsAdSkippable = super.isAdSkippable
    /**
     * Set from the ad pod size on adBreakStarted and returned by getGivenAds; resetValues leaves
     * it alone.
     */
    private var numberOfAds = super.expectedAds
    /**
     * The playhead, in seconds, where the previous ad of the current break ended. It is subtracted
     * from the player position when no progress bar position is given, and is zeroed when the
     * break stops.
     */
    private var savedPlayhead = 0.0

    /**
     * Keys "pre", "mid" and "post" map to break offsets in whole seconds.
     */
    private val expectedPattern = HashMap<String, List<Long>>()

    /**
     * Both flags below are true, so init makes this "BrightcoveLinearIMA".
     */
    private var adServer = "Brightcove"

    /**
     * The token returned by eventEmitter.on, which unregisterListeners needs to remove the
     * listener.
     */
    private var listenerToken = 0

    // Quartiles
    private var isFirstQuartileFired = false
    /**
     * The third quartile has no flag, because the timer stops as soon as it fires.
     */
    private var isSecondQuartileFired = false
    private var quartileTimer: Timer? = null

    private val linearAvailable = true
    private val imaAvailable = true

    init {
        // List of supported ad servers
        if (linearAvailable) {
            YouboraLog.debug("Linear ads available")
            adServer += "Linear"
        }
        if (imaAvailable) {
            YouboraLog.debug("IMA ads available")
            adServer += "IMA"
        }
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()

        val listener = EventListener { event ->
            when (event.type) {
                "bufferingStarted" -> fireBufferBegin()
                "bufferingCompleted" -> fireBufferEnd()

                "adDataReady" -> {
                    val vmap = event.properties["vmapResponse"] as VMAP
                    // Consecutive breaks with the same timeOffset are counted once. For example,
                    // offsets start, start, 00:10:00.000 give one pre entry and one mid entry of
                    // 600.
                    var lastTimeOffset = ""
                    // The breaks of this video alone: none are kept from the last one.
                    expectedPattern.clear()
                    for (adBreak in vmap.adBreakList) {
                        if (adBreak.timeOffset != lastTimeOffset) {
                            val timeOffset = adBreak.timeOffset
                            when (timeOffset) {
                                "start" -> {
                                    val l = ArrayList<Long>()
                                    l.add(0)
                                    expectedPattern["pre"] = l
                                }
                                "end" -> {
                                    val l = ArrayList<Long>()
                                    // durationLong is in milliseconds, so 120000 gives 120. With
                                    // no player the post list stays empty.
                                    if (player != null) l.add(player!!.durationLong / 1000)
                                    expectedPattern["post"] = l
                                }
                                else -> {
                                    // Assume in format 00:00:00.000
                                    val parts = timeOffset.split(":").toTypedArray()
                                    val h = parts[0].toLong()
                                    val m = parts[1].toLong()
                                    val s = parts[2].split(".").toTypedArray()[0].toLong()
                                    val offsetSeconds = h * 3600 + m * 60 + s
                                    // The existing mid list is reused so that every mid offset
                                    // builds up in one list.
                                    val l = expectedPattern["mid"] as? ArrayList<Long> ?: ArrayList()
                                    l.add(offsetSeconds)
                                    expectedPattern["mid"] = l
                                }
                            }
                            lastTimeOffset = adBreak.timeOffset
                        }
                    }
                }

                // Start Events
                "adBreakStarted" -> {
                    YouboraLog.debug("Ads.EventType.AD_BREAK_STARTED")
                    try {
                        // If the SSAI classes are missing, the NoClassDefFoundError is caught and
                        // numberOfAds keeps its previous value. fireStart still runs either way.
                        val adPod = event.properties["adPod"] as AdPod?
                        numberOfAds = adPod?.adBreakList?.size
                    } catch (e: NoClassDefFoundError) {
                        YouboraLog.debug("Brightcove/ssai not included in this compilation. GivenAds is a limitation.")
                    }

                    fireStart()
                }

                "adStarted" -> {
                    lastReportedAdTitle = event.properties["adTitle"] as String?

                    // Read IMA ad info if available
                    if (event.properties.containsKey("adEvent")) {
                        try {
                            val adEvent: AdEvent? = event.properties["adEvent"] as AdEvent?
                            lastReportedAdDuration = adEvent?.ad?.duration
                            lastReportedIsAdSkippable = adEvent?.ad?.isSkippable
                        } catch (e: NoClassDefFoundError) {
                            YouboraLog.warn("Error AdEvent cast - NOT IMA SDK")
                        } catch (e: Exception) {
                            YouboraLog.warn("Error AdEvent cast - Exception")
                        }
                    }

                    // adId is preferred over adTagUrl. If neither key is present, the previous id
                    // stays.
                    if (event.properties.containsKey("adId")) {
                        lastReportedAdId = event.properties["adId"] as String?
                    } else if (event.properties.containsKey("adTagUrl")) {
                        lastReportedAdId = event.properties["adTagUrl"] as String?
                    }

                    // Take the duration from the linear ad if present
                    if (linearAvailable) {
                        val linearAd = event.properties["vastLinear"] as Linear?
                        if (linearAd != null) {
                            // durationAsPosition is in milliseconds, so 30000 gives 30.0 seconds.
                            lastReportedAdDuration = 1.0*linearAd.durationAsPosition / 1000
                        }
                        // An ad start is only fired here while the base flags show a break in
                        // progress.
                        if (adFlags.isAdBreakStarted()) fireStart()
                    } else if (imaAvailable) {
                        fireStart()
                    }
                }

                "adBreakCompleted" -> {
                    YouboraLog.debug("Ads.EventType.AD_BREAK_COMPLETED")
                    fireAdBreakStop()
                }

                "adPaused" -> firePause()

                "adResumed" -> fireResume()

                "adProgress" -> {
                    // A position of 12500 ms gives 12.5 s. This value is null when the property is
                    // absent.
                    var playhead = (event.properties["progressBarPlayheadPositionLong"] as Long?)?.let { it.toDouble() / 1000 }
                    if (playhead == null) {
                        // Fall back to the playhead position, relative to the saved playhead
                        playhead = event.getIntegerProperty("playheadPositionLong").toDouble() / 1000 - savedPlayhead
                    }
                    lastReportedAdPlayhead = playhead
                    // The playhead is stored before the join fires, so the join reads the new
                    // value.
                    fireJoin()
                }

                "adCompleted" -> {
                    // Saved before fireStop, because resetValues inside it overwrites
                    // lastReportedAdPlayhead.
                    lastReportedAdPlayhead?.let { savedPlayhead = it }
                    fireStop()
                }

                "adError" -> fireFatalError("Unknown error", null, null)
            }
        }

        // The token is only stored when both the player and its emitter are non-null.
        player?.eventEmitter?.on("*", listener)?.let { listenerToken = it }

        // Created here but only started by fireStart.
        quartileTimer = createQuartileTimer()
    }

    override fun unregisterListeners() {
        super.unregisterListeners()
        player?.eventEmitter?.off("*", listenerToken)
        quartileTimer?.stop()
        quartileTimer = null
    }

    override fun fireStart(params: Map<String, String>) {
        // Starts the quartile polling before the base start runs.
        quartileTimer?.start()
        super.fireStart(params)
    }

    /**
     * This timer check for quartiles every 100ms
     */
    private fun createQuartileTimer(): Timer {
        // Reads the duration and playhead getters, which hold the last reported ad values, and
        // fires at most one quartile per tick. For example, with a duration of 20 and a playhead
        // of 16 on the first tick, quartile 1 fires on that tick, quartile 2 on the next and
        // quartile 3 on the one after.
        return Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                val duration = duration
                if (duration != null) {
                    val playhead = playhead
                    if (playhead != null) {
                        if (playhead > 0.25 * duration && !isFirstQuartileFired) {
                            fireQuartile(1)
                            isFirstQuartileFired = true
                        } else if (playhead > 0.50 * duration && !isSecondQuartileFired) {
                            fireQuartile(2)
                            isSecondQuartileFired = true
                        } else if (playhead > 0.75 * duration) {
                            fireQuartile(3)
                            quartileTimer?.stop()
                        }
                    }
                }
            }
        }, 100)
    }

    /**
     * Loads the class without initializing it and returns false on any exception.
     */
    private fun classExists(className: String): Boolean {
        var exists = false
        try {
            Class.forName(className, false, this.javaClass.classLoader)
            exists = true
        } catch (ignore: Exception) {
        }
        return exists
    }

    /**
     * Also clears the quartile flags for the next ad. numberOfAds and savedPlayhead are not
     * touched here.
     */
    private fun resetValues() {
        lastReportedAdId = super.resource
        lastReportedAdTitle = super.title
        lastReportedAdPlayhead = super.playhead
        lastReportedAdDuration = super.duration
        lastReportedIsAdSkippable = super.isAdSkippable
        isFirstQuartileFired = false
        isSecondQuartileFired = false
    }

    /**
     * A pre break counts 1, a post break counts 1, and each mid offset counts 1, so pre plus two
     * mids plus post gives 4.
     */
    override fun getGivenBreaks(): Int? {
        var breaks = 0
        if (expectedPattern["pre"] != null) breaks++
        if (expectedPattern["post"] != null) breaks++
        expectedPattern["mid"]?.let { breaks += it.size }
        return breaks
    }

    /**
     * Mid offsets are sorted together with the pre offset of 0, and post is appended after sorting
     * so that it stays last.
     */
    override fun getBreaksTime(): List<Long> {
        val l = ArrayList<Long>()
        expectedPattern["pre"]?.let { l.add(it[0]) }
        expectedPattern["mid"]?.let { l.addAll(it) }
        l.sort()
        expectedPattern["post"]?.let { l.add(it[0]) }
        return l
    }

    override fun getGivenAds(): Int? = numberOfAds

    override fun getPlayerName(): String = "Brightcove"

    override fun getTitle(): String? = lastReportedAdTitle

    override fun getResource(): String? = lastReportedAdId

    override fun getPlayhead(): Double? = lastReportedAdPlayhead

    override fun getDuration(): Double? = lastReportedAdDuration

    override fun getIsAdSkippable(): Boolean? = lastReportedIsAdSkippable

    /**
     * Joins a fixed version string with the player name, giving "6.8.12-Brightcove".
     */
    override fun getVersion(): String = "6.8.12-" + playerName

    /**
     * The base stop runs first, so it still sees the current ad values before they are reset.
     */
    override fun fireStop(params: Map<String, String>) {
        super.fireStop(params)
        resetValues()
    }

    /**
     * Zeroing the saved playhead means the fallback playhead of the next break's first ad is
     * measured from the raw player position.
     */
    override fun fireAdBreakStop(params: Map<String, String>) {
        super.fireAdBreakStop(params)
        savedPlayhead = 0.0
    }
}

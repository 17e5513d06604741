package com.npaw.youbora.lib6.productAnalytics

import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.plugin.Options
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicReference

class ProductAnalyticsUserState constructor(
    activeStateDimension: Int,
    activeStateTimeout: Long,
    private val fireEventAdapter: (String, Map<String, String>, Map<String, String>, Map<String, Double>) -> Unit,
    private val options: AtomicReference<Options>
) {
    private var state: States = States.passive
    private var timerTask: TimerTask? = null
    private var timer: Timer? = null
    private val timerInterval: Long = activeStateTimeout
    /**
     * With activeStateDimension 3 this is "contentCustomDimension3".
     */
    private val dimension = "contentCustomDimension$activeStateDimension"

    enum class States(val state: String) {
        active("active"),
        passive("passive");
    }

    init {
        // Sets the initial passive value without firing an event.
        storeState(States.passive)
    }

    /**
     * Call this method to stop the internal timer and cleanup before throwing it away.
     */
    @Synchronized
    fun dispose() {
        timerStop()
        timer?.cancel()
        timer = null
    }

    /**
     * Call this method each time a signal of user activity has been detected. The state will change
     * to `active`, an event will be fired if the state changed and the internal timer will be reset.
     */
    @Synchronized
    fun setActive(eventName: String) {
        // The event fires only on a passive-to-active change, but every call restarts the timer.
        if (state != States.active) {
            fireEvent(States.active, eventName)
            storeState(States.active)
        }

        timerStart()
    }

    private fun fireEvent(newState: States, triggerEvent: String) {
        YouboraLog.notice("User changing from state ${this.state} to $newState")

        // Must run before storeState so that "stateFromTo" pairs the old state with the new one,
        // e.g. "passive to active".
        val dimensions = mutableMapOf("newState" to newState.toString(), "triggerEvent" to triggerEvent, "stateFromTo" to "$state to $newState")
        val transforms: Map<String, String> = mutableMapOf()
        val metrics: Map<String, Double> = mutableMapOf()

        when(newState){
            States.active -> fireEventAdapter("Content Playback State Switch to Active", dimensions, transforms, metrics)
            States.passive -> fireEventAdapter("Content Playback State Switch to Passive", dimensions, transforms, metrics)
        }
    }

    // Writes the state into the matching custom dimension field of the options via reflection
    private fun storeState(newState: States) {
        state = newState

        try {
            val option = options.get().javaClass.getDeclaredField(dimension)
            option.isAccessible = true
            option.set(options.get(), newState.toString())
        } catch (e: NoSuchFieldException) {
            YouboraLog.warn("Invalid attribute name: $dimension")
        } catch (e: IllegalAccessException) {
            YouboraLog.warn("Failed to set value for attribute: $dimension")
        }
    }

    private fun timerStart() {
        // Cancels any pending task first, so repeated activity pushes the passive switch back by a
        // full interval.
        timerStop()

        timerTask = object : TimerTask(){
            override fun run() {
                synchronized(this@ProductAnalyticsUserState) {
                    // A task cancelled while it waited for the lock does nothing.
                    if (timerTask !== this) return
                    fireEvent(States.passive, "timer")
                    storeState(States.passive)
                }
            }
        }
        // One-shot task that runs once, timerInterval milliseconds from now, on the one timer
        // thread that every call shares until dispose.
        if (timer == null) timer = Timer()
        timer!!.schedule(timerTask, timerInterval)
    }

    private fun timerStop(){
        timerTask?.cancel()
        timerTask = null
    }

}

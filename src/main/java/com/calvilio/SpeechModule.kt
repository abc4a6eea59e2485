/*
 * Bridges Android speech recognition to React Native JavaScript. A start call stores the caller's
 * promise, then builds and starts a recognizer on the UI queue thread. The shared listener streams
 * events to JS and settles that promise from the first final result or error. Together, pending
 * and settled ensure a promise is answered at most once. Settling clears both and tears the
 * recognizer down, so the next start can proceed.
 */
package com.calvilio

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Wraps Android's [SpeechRecognizer] as native module `RivoSpeech`.
 *
 * API:
 *  - `startRecognition(languageTag)` → resolves to the final transcript.
 *    While listening it emits `rivoSpeech:partial` (text chunks),
 *    `rivoSpeech:level` (normalized 0–1 mic level) and `rivoSpeech:end`.
 *  - `cancelRecognition()` → aborts; the pending promise rejects with `cancelled`.
 *  - `isAvailable()` → whether a speech recognizer exists and RECORD_AUDIO is granted.
 */
class SpeechModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    override fun getName(): String = "RivoSpeech"

    /**
     * Created anew for each start on the UI queue thread and nulled by teardown, so at most one
     * instance is held at a time.
     */
    private var recognizer: SpeechRecognizer? = null
    /** Promise awaiting the current recognition; null when idle. */
    private var pending: Promise? = null
    /** True once the current pending promise has been resolved or rejected. */
    private var settled = false

    /**
     * One listener object is shared by every recognizer this module creates, and its results and
     * errors all funnel into settle.
     */
    private val listener = object : RecognitionListener {
        override fun onBeginningOfSpeech() {}

        // Example: rmsdB 4 gives (4 + 2) / 12 = 0.5, while -5 clamps to 0 and 14 clamps to 1.
        override fun onRmsChanged(rmsdB: Float) {
            // Map roughly -2 … 10 dB onto 0 … 1 for the UI.
            val level = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
            emit(EVENT_LEVEL, Arguments.createMap().apply { putDouble("level", level.toDouble()) })
        }

        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() { emit(EVENT_END, null) }

        // Only the top hypothesis is read, and missing or blank chunks are dropped rather than
        // emitted as empty text.
        override fun onPartialResults(partialResults: Bundle?) {
            val chunk = partialResults
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()?.trim().orEmpty()
            if (chunk.isEmpty()) return
            emit(EVENT_PARTIAL, Arguments.createMap().apply { putString("text", chunk) })
        }

        override fun onResults(results: Bundle?) {
            val transcript = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()?.trim().orEmpty()
            // An empty final result rejects with the cancelled code, the same code used for
            // no-match errors, so JS treats silence like a cancellation.
            if (transcript.isEmpty()) settle(null, CODE_CANCELLED, "Empty transcript")
            else settle(transcript, null, null)
        }

        override fun onError(error: Int) {
            // Client, timeout and no-match errors map to cancelled, and missing permission maps to
            // unavailable. Every other error maps to error, with the numeric code in the message.
            when (error) {
                SpeechRecognizer.ERROR_CLIENT,
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                SpeechRecognizer.ERROR_NO_MATCH ->
                    settle(null, CODE_CANCELLED, "No speech detected ($error)")
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
                    settle(null, CODE_ERROR, "Recognizer busy")
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                    settle(null, CODE_UNAVAILABLE, "RECORD_AUDIO not granted")
                else -> settle(null, CODE_ERROR, "Recognition failed ($error)")
            }
        }

        override fun onEvent(eventType: Int, params: Bundle?) {}
        override fun onReadyForSpeech(params: Bundle?) {}
    }

    /**
     * Teardown is posted to the UI queue thread where the recognizer was created; an outstanding
     * promise is not settled here.
     */
    override fun invalidate() {
        ctx.runOnUiQueueThread { teardown() }
        super.invalidate()
    }

    private fun emit(event: String, payload: WritableMap?) {
        // Events are skipped once there is no active React instance to deliver them to.
        if (!ctx.hasActiveReactInstance()) return
        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event, payload)
    }

    /**
     * A non-null resolveWith resolves the promise; otherwise it rejects, using fallbacks for a
     * null code or message. The method returns early when idle or already settled, so a late
     * onError after onResults, or a cancel after completion, does nothing.
     */
    private fun settle(resolveWith: String?, code: String?, message: String?) {
        val p = pending
        if (p == null || settled) return
        settled = true
        // Clearing pending before answering lets startRecognition accept a new request as soon as
        // this one finishes.
        pending = null
        if (resolveWith != null) p.resolve(resolveWith) else p.reject(code ?: CODE_ERROR, message ?: "Speech recognition failed")
        teardown()
    }

    /** Destroy the recognizer. Safe to call repeatedly. */
    private fun teardown() {
        // Exceptions from cancel or destroy are swallowed so the field below is still cleared.
        try {
            recognizer?.cancel()
            recognizer?.destroy()
        } catch (_: Exception) {}
        recognizer = null
    }

    private fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    @ReactMethod
    fun isAvailable(promise: Promise) {
        // Resolves a Boolean that is true only when both checks pass.
        promise.resolve(SpeechRecognizer.isRecognitionAvailable(ctx) && hasMicPermission())
    }

    @ReactMethod
    fun startRecognition(languageTag: String, promise: Promise) {
        // The guard tests pending rather than recognizer, because the recognizer is only created
        // later on the UI thread.
        if (pending != null) {
            promise.reject(CODE_ERROR, "Speech recognition already in progress")
            return
        }
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            promise.reject(CODE_UNAVAILABLE, "No speech recognizer on this device")
            return
        }
        if (!hasMicPermission()) {
            promise.reject(CODE_UNAVAILABLE, "RECORD_AUDIO not granted")
            return
        }
        // Set before posting, so a second call arriving meanwhile is rejected and the catch below
        // can still reach this promise through settle.
        pending = promise
        settled = false
        ctx.runOnUiQueueThread {
            // The recognizer is created and started on the UI thread; any failure
            // rejects the pending promise.
            try {
                // Drops any leftover recognizer before creating a new one.
                teardown()
                val r = SpeechRecognizer.createSpeechRecognizer(ctx)
                recognizer = r
                r.setRecognitionListener(listener)
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                    )
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag)
                    // One result suffices because only the first hypothesis is read, and partial
                    // results feed the partial event stream.
                    putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    putExtra("calling_package", ctx.packageName)
                }
                r.startListening(intent)
            } catch (e: Exception) {
                settle(null, CODE_ERROR, e.message ?: "Failed to start recognition")
            }
        }
    }

    @ReactMethod
    fun cancelRecognition() {
        // Posted to the UI queue thread like creation; when nothing is pending, settle returns
        // without effect.
        ctx.runOnUiQueueThread {
            settle(null, CODE_CANCELLED, "Cancelled by user")
        }
    }

    /**
     * The codes are the strings JS sees on rejection, and the event names are what JS listeners
     * subscribe to.
     */
    companion object {
        private const val CODE_CANCELLED = "cancelled"
        private const val CODE_UNAVAILABLE = "unavailable"
        private const val CODE_ERROR = "error"
        private const val EVENT_PARTIAL = "rivoSpeech:partial"
        private const val EVENT_LEVEL = "rivoSpeech:level"
        private const val EVENT_END = "rivoSpeech:end"
    }
}

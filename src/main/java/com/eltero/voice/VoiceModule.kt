/*
 * Wraps one lazily created SpeechRecognizer for JavaScript. startSpeech, stopSpeech, cancelSpeech
 * and destroySpeech post their work to the main looper through onMain, which answers the callback
 * only after the work ran; isSpeechAvailable also answers from the main looper, while
 * isRecognizing and getSpeechRecognitionServices answer on the calling thread. The module is the
 * recogniser's listener and turns its callbacks into events. The recognizing flag is set by
 * startSpeech and cleared by stop, cancel, destroy, results and errors.
 */
package com.eltero.voice

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Speech recognition on android.speech.SpeechRecognizer, which is created and used on the main thread. Each command
 * calls its callback with false when it succeeded, or with an error message; the recogniser's callbacks go to
 * JavaScript as device events.
 */
class VoiceModule(reactContext: ReactApplicationContext) : NativeVoiceAndroidSpec(reactContext), RecognitionListener {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var speech: SpeechRecognizer? = null
    private var recognizing = false

    override fun addListener(eventName: String) = Unit

    override fun removeListeners(count: Double) = Unit

    override fun startSpeech(locale: String, opts: ReadableMap, callback: Callback) = onMain(callback) {
        // Created on the first start and reused, with this module as listener, until destroySpeech
        // clears it.
        val recognizer = speech ?: SpeechRecognizer.createSpeechRecognizer(reactApplicationContext).also {
            it.setRecognitionListener(this)
            speech = it
        }
        // The language model defaults to free form and opts may overwrite it; the max-results and
        // partial-results extras are set only when opts has those keys.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        if (opts.hasKey(RecognizerIntent.EXTRA_LANGUAGE_MODEL)) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, opts.getString(RecognizerIntent.EXTRA_LANGUAGE_MODEL))
        }
        if (opts.hasKey(RecognizerIntent.EXTRA_MAX_RESULTS)) {
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, opts.getInt(RecognizerIntent.EXTRA_MAX_RESULTS))
        }
        if (opts.hasKey(RecognizerIntent.EXTRA_PARTIAL_RESULTS)) {
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, opts.getBoolean(RecognizerIntent.EXTRA_PARTIAL_RESULTS))
        }
        recognizer.startListening(intent)
        // Set only after startListening returned; if it throws, onMain reports the message and the
        // flag keeps its old value.
        recognizing = true
    }

    override fun stopSpeech(callback: Callback) = onMain(callback) {
        speech?.stopListening()
        recognizing = false
    }

    override fun cancelSpeech(callback: Callback) = onMain(callback) {
        speech?.cancel()
        recognizing = false
    }

    override fun destroySpeech(callback: Callback) = onMain(callback) {
        // After destroy, the next startSpeech builds a new recogniser and registers the listener
        // again.
        speech?.destroy()
        speech = null
        recognizing = false
    }

    override fun isSpeechAvailable(callback: Callback) {
        mainHandler.post { callback.invoke(SpeechRecognizer.isRecognitionAvailable(reactApplicationContext)) }
    }

    override fun isRecognizing(callback: Callback) {
        // Answered on the calling thread, so a command still queued on the main looper is not yet
        // reflected.
        callback.invoke(recognizing)
    }

    override fun getSpeechRecognitionServices(promise: Promise) {
        val services = reactApplicationContext.packageManager
            .queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0)
        val packages = Arguments.createArray()
        // One entry per matching service, so a package with two recognition services appears
        // twice.
        services.forEach { packages.pushString(it.serviceInfo.packageName) }
        promise.resolve(packages)
    }

    private fun onMain(callback: Callback, command: () -> Unit) {
        mainHandler.post {
            try {
                command()
                // false means success; an Exception becomes its message, or its toString when the
                // message is null.
                callback.invoke(false)
            } catch (e: Exception) {
                callback.invoke(e.message ?: e.toString())
            }
        }
    }

    private fun send(event: String, payload: WritableMap = Arguments.createMap()) {
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, payload)
    }

    private fun texts(results: Bundle?): WritableMap = Arguments.createMap().apply {
        val value = Arguments.createArray()
        // A null bundle or a missing list yields an empty value array.
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.forEach { value.pushString(it) }
        putArray("value", value)
    }

    override fun onReadyForSpeech(params: Bundle?) = Unit

    override fun onBeginningOfSpeech() = send("onSpeechStart")

    override fun onRmsChanged(rmsdB: Float) = send("onSpeechVolumeChanged", Arguments.createMap().apply {
        putDouble("value", rmsdB.toDouble())
    })

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() = send("onSpeechEnd")

    override fun onError(error: Int) {
        recognizing = false
        send("onSpeechError", Arguments.createMap().apply {
            putMap("error", Arguments.createMap().apply {
                putString("code", error.toString())
                // The message joins number and text: ERROR_NO_MATCH, 7, gives code "7" and message
                // "7/No match".
                putString("message", "$error/${errorText(error)}")
            })
        })
    }

    override fun onResults(results: Bundle?) {
        // Results and errors end the session, so both clear the flag.
        recognizing = false
        send("onSpeechResults", texts(results))
    }

    override fun onPartialResults(partialResults: Bundle?) = send("onSpeechPartialResults", texts(partialResults))

    override fun onEvent(eventType: Int, params: Bundle?) = Unit

    private fun errorText(error: Int) = when (error) {
        SpeechRecognizer.ERROR_AUDIO -> "Audio recording error"
        SpeechRecognizer.ERROR_CLIENT -> "Client side error"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Insufficient permissions"
        SpeechRecognizer.ERROR_NETWORK -> "Network error"
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network timeout"
        SpeechRecognizer.ERROR_NO_MATCH -> "No match"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "RecognitionService busy"
        SpeechRecognizer.ERROR_SERVER -> "Error from server"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech input"
        else -> "Didn't understand, please try again."
    }
}

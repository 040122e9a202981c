/*
 * Exposes a Flutter method channel that starts the MahProxy SDK and returns its proxy addresses as
 * host:port strings. A start request first queues its Result in pendingStarts and then starts the
 * SDK. The proxy listener later drains that queue and answers each request with the HTTPS address
 * on success, or with an error built from the reason otherwise. After one success, mahSdkIsRunning
 * makes later starts reply at once. The address getters reply immediately, with error code 1 when
 * the SDK returns no address.
 */
package com.example.cstoken

import android.util.Log
import com.mah.sdk.MahProxy
import com.mah.sdk.MahProxyAddress
import com.mah.sdk.MahProxyOptions
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : FlutterActivity() {
    private val TAG = "MainActivity"
    private val CHANNEL = "kernel.callMahSdk"
    /**
     * A proxy listener callback saying the proxy started sets this. After that, startMahSdk no
     * longer calls MahProxy.start.
     */
    private val mahSdkIsRunning = AtomicBoolean(false)
    /**
     * The start requests not replied yet; the next proxy listener callback replies to all of them.
     */
    private val pendingStarts = ArrayList<MethodChannel.Result>()

    override fun configureFlutterEngine(
        flutterEngine: FlutterEngine
    ) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { methodCall, result ->
                Log.d(TAG, "call method: ${methodCall.method}")
                when (methodCall.method) {
                    "startMahSdk" -> startMahSdk(result)
                    "getMahHttpsProxyAddress" -> {
                        responseMahProxyAddress(result, MahProxy.getHttpsProxyAddress())
                    }
                    "getMahHttpProxyAddress" -> {
                        responseMahProxyAddress(result, MahProxy.getHttpProxyAddress())
                    }
                    "getMahAddress" -> {
                        responseMahProxyAddress(result, MahProxy.getAddress())
                    }
                    else -> result.notImplemented()
                }
            }
    }

    private fun startMahSdk(result: MethodChannel.Result) {
        if (mahSdkIsRunning.get()) {
            // An empty string means the SDK is already running; a fresh start instead answers with
            // the HTTPS address.
            result.success("")
            return
        }
        // The queue is locked because the listener drains it.
        synchronized(pendingStarts) { pendingStarts.add(result) }

        // Any call made before a success builds a new listener and calls start again, and
        // whichever listener fires first answers every queued request.
        val options: MahProxyOptions = MahProxyOptions.Builder()
            .setProxyListener { host, port, reason ->
                val waiting = synchronized(pendingStarts) {
                    // Copies and clears under the lock, so each Result is answered once and the
                    // replies run outside the lock.
                    ArrayList(pendingStarts).also { pendingStarts.clear() }
                }
                // An empty queue means the requests were already answered, so this callback is
                // only logged.
                if (waiting.isNotEmpty()) {
                    if (reason === MahProxy.ProxyChangedReason.START_SUCCEED) {
                        mahSdkIsRunning.set(true)
                        Log.d(TAG, "proxy start succeed")
                        waiting.forEach { responseMahProxyAddress(it, MahProxy.getHttpsProxyAddress()) }
                    } else {
                        Log.d(TAG, "proxy start failed: $reason")
                        waiting.forEach {
                            // For example, a reason at ordinal 2 gives the code "2", with the
                            // reason's name as the message.
                            it.error(
                                reason.ordinal.toString(),
                                reason.name,
                                ""
                            )
                        }
                    }
                } else Log.d(TAG, "proxy running error: $reason")
            }
            .build()
        // This returns without replying. The reply comes later from the listener; once the SDK
        // runs, a later call asks it for its state again.
        MahProxy.start(applicationContext, options)
    }

    private fun responseMahProxyAddress(
        result: MethodChannel.Result,
        address: MahProxyAddress?
    ) {
        if (address != null) {
            result.success(address.host.toString() + ":" + address.port.toString())
        } else {
            result.error("1", "proxy address is null", null)
        }
    }
}

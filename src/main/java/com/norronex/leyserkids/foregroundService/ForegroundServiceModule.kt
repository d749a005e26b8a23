/*
 * Exposes to React Native JavaScript, under the name ForegroundServiceModule, control of the
 * foreground service plus two device queries. start and stop run synchronously on the JS call and
 * return a boolean. start passes the title, content and deep link as extras whose keys match what
 * the service reads. The battery and network queries resolve a Promise and never reject it;
 * failures are reported inside the resolved network map instead.
 */
package com.norronex.leyserkids.foregroundService

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * ForegroundServiceModuleクラスです
 */
class ForegroundServiceModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "ForegroundServiceModule"

    /**
     * Blocking synchronous methods run on the JS thread and hand their value back directly instead
     * of through a Promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun start(title: String, content: String, deepLinkUrl: String): Boolean {
        try {
            val intent = Intent(reactContext, ForegroundService::class.java)
            intent.putExtra("title", title)
            intent.putExtra("content", content)
            intent.putExtra("deepLinkUrl", deepLinkUrl)
            // On newer Android versions, starting a foreground service from the background throws
            // ForegroundServiceStartNotAllowedException, a subclass of IllegalStateException,
            // which becomes false here; other exceptions propagate.
            reactContext.startForegroundService(intent)
            return true
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            return false
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun stop(): Boolean {
        try {
            val intent = Intent(reactContext, ForegroundService::class.java)
            // Returns true whether or not the service was running, since the result of stopService
            // is ignored.
            reactContext.stopService(intent)
            return true
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            return false
        }
    }

    // Promiseで結果を返す
    @ReactMethod
    fun isIgnoringBatteryOptimizations(promise: Promise) {
        val powerManager = reactContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        // True when this package is on the device's battery-optimization exemption list.
        val isIgnoring = powerManager.isIgnoringBatteryOptimizations(reactContext.packageName)
        promise.resolve(isIgnoring)
    }

    @ReactMethod
    fun getNetworkStatus(promise: Promise) {
        try {
            val networkStatus = Arguments.createMap()
            val connectivityManager = reactContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager != null) {
                val network = connectivityManager.activeNetwork
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network)

                // Each missing step sets isConnected to false and writes an ERROR text naming that
                // step into connectionType, so connectionType is not always a transport name.
                if (network != null) {
                    if (networkCapabilities != null) {
                        // Network is connected
                        val connectedNetworkType = when {
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                                // WiFi接続
                                "WIFI"
                            }
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                                // モバイルデータ接続
                                "CELLULAR"
                            }
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                                // Ethernet接続
                                "ETHERNET"
                            }
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> {
                                // Bluetooth接続
                                "BLUETOOTH"
                            }
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> {
                                // VPN接続
                                "VPN"
                            }
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) -> {
                                // WiFi Aware接続
                                "WIFI_AWARE"
                            }
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) -> {
                                // LoWPAN接続
                                "LOWPAN"
                            }
                            else -> "OTHER"
                        }

                        networkStatus.putBoolean("isConnected", true)
                        networkStatus.putString("connectionType", connectedNetworkType)
                    } else {
                        networkStatus.putBoolean("isConnected", false)
                        networkStatus.putString("connectionType", "ERROR NetworkCapabilities is null")
                    }
                } else {
                    networkStatus.putBoolean("isConnected", false)
                    networkStatus.putString("connectionType", "ERROR Network is null")
                }
            } else {
                networkStatus.putBoolean("isConnected", false)
                networkStatus.putString("connectionType", "ERROR ConnectivityManager is null")
            }
            promise.resolve(networkStatus)
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception still resolves the Promise with the same two keys, putting the
            // exception message into connectionType.
            val networkStatus = Arguments.createMap()
            networkStatus.putBoolean("isConnected", false)
            networkStatus.putString("connectionType", "ERROR Catch Message: ${e.message}")
            promise.resolve(networkStatus)
        }
    }
}

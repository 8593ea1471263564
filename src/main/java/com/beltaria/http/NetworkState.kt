package com.beltaria.http

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Accès minimal à la connectivité. Seul le signal "hors ligne certain" est
 * exposé.
 */
object NetworkState {
    /**
     * Volatile so a context attached on one thread is seen by isOffline on others.
     */
    @Volatile
    private var connectivity: ConnectivityManager? = null

    fun attach(context: Context?) {
        connectivity = context?.applicationContext
            ?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    fun isOffline(): Boolean {
        val manager = connectivity ?: return false // pas d'information : ne rien affirmer
        return try {
            val network = manager.activeNetwork
            val capabilities = manager.getNetworkCapabilities(network)
            // A missing network, or one without INTERNET capability, counts as offline.
            capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: SecurityException) {
            false
        }
    }
}

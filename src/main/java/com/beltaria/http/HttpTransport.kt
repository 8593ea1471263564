package com.beltaria.http

/**
 * Abstraction de couche HTTP utilisée par le dispatch JNI.
 */
interface HttpTransport {

    /**
     * Lance une requête HTTP.
     */
    fun send(request: NativeRequest): Unit

    /**
     * Annule une requête par identifiant.
     */
    fun cancel(requestId: Long): Unit

    /**
     * Arrête le transport et retourne le résultat de l'arrêt.
     */
    @Throws(InterruptedException::class)
    fun shutdown(): Boolean
}

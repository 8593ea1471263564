// Stand-in for Stripe's and PayPal's REST servers (billing services, not rebuilt): one HTTPS server on
// 127.0.0.1:443, which stubs/hosts names for api.stripe.com and api-m.paypal.com (the JVM reads it through
// -Djdk.net.hosts.file). Its certificate is made at run time, once per JVM, and this JVM is set to trust it.
// It does the work of the calls the plug-ins and a game's backend make: Stripe payment intents (create,
// retrieve with the client secret) and PayPal's OAuth token, orders and capture.
package standin

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class PaymentsStandIn(
    private val payPalClientId: String,
    private val payPalClientSecret: String,
) : AutoCloseable {
    class PaymentIntent(val id: String, val clientSecret: String, val amount: Long, val currency: String)
    class Order(val id: String, val intent: String, val referenceId: String, val currencyCode: String, val value: String) {
        @Volatile var status = "CREATED"
    }

    val paymentIntents = ConcurrentHashMap<String, PaymentIntent>()
    val orders = ConcurrentHashMap<String, Order>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val counter = AtomicInteger()
    private val gson = Gson()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443), 0)

    init {
        val context = SSLContext.getInstance("TLS", provider())
        context.init(arrayOf(HandshakeCertificates.Builder().heldCertificate(certificate).build().keyManager), null, null)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/") { exchange ->
            val (code, body) = try {
                route(exchange, exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            } catch (e: Exception) {
                400 to mapOf("error" to mapOf("message" to "Bad request: ${e.message}"))
            }
            val bytes = gson.toJson(body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun route(exchange: HttpExchange, body: String): Pair<Int, Any> {
        val path = exchange.requestURI.path
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val query = form(exchange.requestURI.rawQuery)
        return when {
            exchange.requestMethod == "POST" && path == "/v1/payment_intents" -> {
                // Only a Bearer key starting with sk_ passes here. Stripe also accepts restricted
                // rk_ keys and the key as a Basic auth username.
                if (!auth.startsWith("Bearer sk_")) return 401 to stripeError("Invalid API key provided")
                val fields = form(body)
                val id = "pi_${counter.incrementAndGet()}${UUID.randomUUID().toString().take(8)}"
                val intent = PaymentIntent(id, "${id}_secret_${UUID.randomUUID()}", fields.getValue("amount").toLong(), fields.getValue("currency"))
                paymentIntents[id] = intent
                200 to paymentIntentJson(intent)
            }
            exchange.requestMethod == "GET" && path.startsWith("/v1/payment_intents/") -> {
                val intent = paymentIntents[path.removePrefix("/v1/payment_intents/")]
                // A secret key without client_secret gets a 404 here. Stripe lets a secret key
                // retrieve any payment intent.
                if (!auth.startsWith("Bearer pk_") || intent == null || intent.clientSecret != query["client_secret"]) {
                    404 to stripeError("No such payment_intent: '${path.substringAfterLast('/')}'")
                } else {
                    200 to paymentIntentJson(intent)
                }
            }
            exchange.requestMethod == "POST" && path == "/v1/oauth2/token" -> {
                val expected = "Basic " + Base64.getEncoder().encodeToString("$payPalClientId:$payPalClientSecret".toByteArray())
                if (auth != expected || form(body)["grant_type"] != "client_credentials") {
                    return 401 to mapOf("error" to "invalid_client", "error_description" to "Client Authentication failed")
                }
                val token = "A21AA" + UUID.randomUUID().toString().replace("-", "")
                tokens += token
                200 to mapOf("access_token" to token, "token_type" to "Bearer", "expires_in" to 32400)
            }
            // Issued tokens stay valid for the life of the server, despite the stated expires_in.
            // PayPal access tokens expire after that many seconds.
            !tokens.contains(auth.removePrefix("Bearer ")) ->
                401 to mapOf("error" to "invalid_token", "error_description" to "Access Token not found in cache")
            exchange.requestMethod == "POST" && path == "/v2/checkout/orders" -> {
                val json = JsonParser.parseString(body).asJsonObject
                val unit = json.getAsJsonArray("purchase_units")[0].asJsonObject
                val amount = unit.getAsJsonObject("amount")
                val order = Order("ORDER-${counter.incrementAndGet()}", json.get("intent").asString,
                    unit.get("reference_id").asString, amount.get("currency_code").asString, amount.get("value").asString)
                orders[order.id] = order
                201 to mapOf("id" to order.id, "status" to order.status)
            }
            // Any existing order is captured here without the payer approving it. PayPal refuses
            // to capture an unapproved order with 422 ORDER_NOT_APPROVED.
            exchange.requestMethod == "POST" && path.startsWith("/v2/checkout/orders/") && path.endsWith("/capture") -> {
                val order = orders[path.removePrefix("/v2/checkout/orders/").removeSuffix("/capture")]
                    ?: return 404 to mapOf("name" to "RESOURCE_NOT_FOUND")
                synchronized(order) {
                    if (order.status == "COMPLETED") return 422 to mapOf("name" to "UNPROCESSABLE_ENTITY", "details" to listOf(mapOf("issue" to "ORDER_ALREADY_CAPTURED")))
                    order.status = "COMPLETED"
                }
                201 to mapOf("id" to order.id, "status" to order.status)
            }
            else -> 404 to mapOf("error" to mapOf("message" to "Unrecognized request URL ($path)"))
        }
    }

    /**
     * Status and payment_method_types are fixed here. Stripe reports the intent's current status
     * and the methods enabled for it.
     */
    private fun paymentIntentJson(intent: PaymentIntent) = mapOf(
        "id" to intent.id, "object" to "payment_intent", "amount" to intent.amount, "currency" to intent.currency,
        "client_secret" to intent.clientSecret, "status" to "requires_payment_method",
        "payment_method_types" to listOf("card"), "livemode" to false, "created" to System.currentTimeMillis() / 1000,
    )

    private fun stripeError(message: String) = mapOf("error" to mapOf("message" to message, "type" to "invalid_request_error"))

    private fun form(text: String?): Map<String, String> = text.orEmpty().split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    override fun close() = server.stop(0)

    companion object {
        /** One certificate per JVM, kept in a system property so every class loader (Robolectric's too) uses it. */
        val certificate: HeldCertificate = System.getProperty("standin.certificate")?.let(HeldCertificate::decode)
            ?: HeldCertificate.Builder().commonName("stand-in")
                .addSubjectAlternativeName("api.stripe.com").addSubjectAlternativeName("api-m.paypal.com")
                .addSubjectAlternativeName("localhost").build()
                .also { System.setProperty("standin.certificate", it.certificatePem() + it.privateKeyPkcs8Pem()) }

        private fun provider() = if (Security.getProvider("Conscrypt") != null) "Conscrypt" else "SunJSSE"

        init {
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stand-in", certificate.certificate) }
            val file = File.createTempFile("stand-in-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "changeit".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            val trust = TrustManagerFactory.getInstance("PKIX").apply { init(store) }
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS", provider()).apply { init(null, trust.trustManagers, null) }.socketFactory)
        }
    }
}

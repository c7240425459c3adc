// Stand-in server for the app's back ends, for the tests and for running the app: a JDK HttpServer on
// localhost that offers each request to its handlers in turn (LmsBackEnd plays the learning platform).
package stubs.server

import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** A request as the handlers see it; header names match whatever their case. */
class Request(val method: String, val path: String, val query: Map<String, String>,
              private val headers: Map<String, String>, val body: ByteArray) {
    fun header(name: String): String? = headers[name.lowercase()]
    val text: String get() = String(body, Charsets.UTF_8)
}

class Reply(val code: Int, val body: ByteArray, val contentType: String = "application/json; charset=utf-8",
            val headers: Map<String, String> = emptyMap())

/** One back end: answers the requests it knows and returns null for the others. */
fun interface Handler {
    fun handle(request: Request): Reply?
}

class StandInServer(port: Int = 0) {
    /** Asked in order; the first answer wins, and a request nobody answers gets a 404. */
    val handlers = CopyOnWriteArrayList<Handler>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://localhost:${http.address.port}/"

    init {
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { exchange ->
            try {
                val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                }
                val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
                val request = Request(exchange.requestMethod, exchange.requestURI.path, query, headers, exchange.requestBody.readBytes())
                val reply = try {
                    handlers.firstNotNullOfOrNull { it.handle(request) } ?: Reply(404, "{\"Message\":\"Not found\"}".toByteArray())
                } catch (e: Exception) {
                    e.printStackTrace()
                    Reply(500, "{\"Message\":\"${e.javaClass.simpleName}\"}".toByteArray())
                }
                reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
                exchange.responseHeaders.add("Content-Type", reply.contentType)
                exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
                if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): StandInServer = apply { http.start() }

    fun stop() = http.stop(0)
}

/** Serves the learning platform on the port given (8080 if none) until stopped. */
fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toInt() ?: 8080)
    server.handlers += LmsBackEnd(server.url)
    val sdk = SdkBackEnd()
    server.handlers += Handler { r ->
        sdk.handle(r.method, r.path, mapOf("Content-Type" to (r.header("Content-Type") ?: "")), r.body)
            ?.let { Reply(it.code, it.body, it.contentType) }
    }
    server.start()
    println("Stand-in server on ${server.url} (domain demo; its users are listed in the README);"
            + " the app reaches it with -Dlms.server=${server.url.trimEnd('/')}")
}

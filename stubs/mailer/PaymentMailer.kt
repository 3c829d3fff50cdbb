// Stand-in for the payment mailer behind Constants.MAILER_URL (not to be had here): a small HTTP server on loopback
// that takes the app's form POST and writes out the email it would send.
package mailer

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

object PaymentMailer {
    val received = mutableListOf<Map<String, String>>()

    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange ->
            val fields = exchange.requestBody.reader().readText().split("&").filter { it.isNotEmpty() }.associate {
                val (name, value) = it.split("=", limit = 2)
                URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            received += fields
            println("Subject: New payment\n\n" + fields.entries.joinToString("\n") { "${it.key}: ${it.value}" })
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        return server
    }
}

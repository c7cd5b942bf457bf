// Stands in for the web server that publishes the app's version-info file (updateInfoUrl):
// serves over HTTP on 127.0.0.1 (ephemeral port) the bytes of a file that the run writes.
package com.example.panicbutton

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateServer(file: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val body = file.readBytes()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/${file.name}"

    override fun close() = server.stop(0)
}

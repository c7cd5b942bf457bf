// Stands in for the Google Drive v3 server: a loopback HTTP server that keeps files in memory per
// account token (Authorization: Bearer) and does the calls the Drive client sends: files list by
// the q forms GoogleDriveHelper writes, create with metadata only, and create or content update
// by the resumable upload protocol. Stops by itself after a minute.
package com.example.panicbutton

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import kotlin.concurrent.schedule

class FakeDriveServer : AutoCloseable {
    class DriveFile(val id: String, var name: String?, val mimeType: String?, val parents: List<String>) {
        var content = ByteArray(0)
    }

    val accounts = ConcurrentHashMap<String, MutableList<DriveFile>>()
    private val uploads = ConcurrentHashMap<String, Pair<DriveFile, String?>>()
    private val ids = AtomicInteger()
    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val rootUrl get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        http.start()
        Timer(true).schedule(60_000) { close() }
    }

    override fun close() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return reply(ex, 401, "{}")
        val files = accounts.getOrPut(token) { CopyOnWriteArrayList() }
        val p = ex.requestURI.rawQuery.orEmpty().split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
        val raw = ex.requestBody.let { if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it }.readBytes()
        if (method == "GET") return reply(ex, 200, gson.toJson(mapOf("files" to files.filter { matches(it, p["q"]!!) }.map { fields(it, p["fields"]) })))
        if (method == "PUT") {
            val (file, wanted) = uploads.remove(p["upload_id"])!!
            file.content = raw
            if (file !in files) files += file
            return reply(ex, 200, gson.toJson(fields(file, wanted)))
        }
        val meta = if (raw.isEmpty()) JsonObject() else gson.fromJson(String(raw), JsonObject::class.java)
        val id = ex.requestURI.path.substringAfter("/files", "").removePrefix("/")
        val file = if (id.isNotEmpty()) files.first { it.id == id }.also { f -> meta["name"]?.let { f.name = it.asString } }
        else DriveFile("f${ids.incrementAndGet()}", meta["name"]?.asString, meta["mimeType"]?.asString,
            meta["parents"]?.asJsonArray?.map { it.asString }.orEmpty())
        if (p["uploadType"] != "resumable") {
            files += file
            return reply(ex, 200, gson.toJson(fields(file, p["fields"])))
        }
        uploads[file.id] = file to p["fields"]
        ex.responseHeaders.add("Location", "${rootUrl}upload/drive/v3/files?uploadType=resumable&upload_id=${file.id}")
        reply(ex, 200, "")
    }

    // Every clause of the q string must hold: field='value', field=value or 'id' in parents.
    private fun matches(f: DriveFile, q: String) =
        Regex("""'((?:[^'\\]|\\.)*)' in parents|(\w+)=('((?:[^'\\]|\\.)*)'|\w+)""").findAll(q).all { m ->
            val v = { i: Int -> m.groupValues[i].replace(Regex("""\\(.)"""), "$1") }
            if (m.groupValues[1].isNotEmpty()) v(1) in f.parents
            else mapOf("name" to f.name, "mimeType" to f.mimeType, "trashed" to "false")[m.groupValues[2]] ==
                (if (m.groupValues[3].startsWith("'")) v(4) else m.groupValues[3])
        }

    private fun fields(f: DriveFile, wanted: String?) =
        mapOf("id" to f.id, "name" to f.name, "mimeType" to f.mimeType, "webViewLink" to "${rootUrl}file/d/${f.id}/view")
            .filterKeys { wanted == null || Regex("\\b$it\\b").containsMatchIn(wanted) }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

// Stand-in for the songs server. On a loopback port, GET /api/songs.php answers the folder's songs.json
// with each "file" made a "url" back here; GET /<file> serves that file.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class SongsServer(folder: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = if (path == "/api/songs.php") {
                File(folder, "songs.json").readText().replace(Regex("\"file\": *\""), "\"url\": \"$base/").toByteArray()
            } else {
                File(folder, path).takeIf { it.isFile }?.readBytes()
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { body?.let(it::write) }
        }
        server.start()
    }
}

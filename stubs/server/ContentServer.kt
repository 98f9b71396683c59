// Stand-in for the app's wallpaper content server, which cannot be had here. Every answer is computed
// from a folder: sub-folders are categories, files are images, .mp4 files are video items (a picture
// named like a video is its still), and an optional config.json sets the config answer's settings.
// Arguments, in any order: the folder (default stubs/server/wallpapers), the port (8089).
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.CRC32
import javax.imageio.ImageIO

fun main(args: Array<String>) {
    val (ports, folders) = args.partition { arg -> arg.all { it.isDigit() } }
    val folder = File(folders.firstOrNull() ?: "stubs/server/wallpapers")
    val port = ports.firstOrNull()?.toInt() ?: 8089
    start(folder, port)
    println("Serving ${folder.absolutePath} on http://127.0.0.1:$port/")
}

fun start(folder: File, port: Int): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex -> try { handle(folder, ex) } finally { ex.close() } }
        start()
    }

private val types = mapOf("png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "webp" to "image/webp", "mp4" to "video/mp4")

private fun handle(root: File, ex: HttpExchange) {
    val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1") + "/files/"
    val path = ex.requestURI.path.trim('/')
    val dirs = root.listFiles { f -> f.isDirectory }.orEmpty().sortedBy { it.name }
    val file = File(root, path.removePrefix("files/"))
    val isFile = path.startsWith("files/") && file.isFile && file.canonicalPath.startsWith(root.canonicalPath + File.separator)
    val body = when {
        // An optional config.json in the folder replaces these settings; the versions stay computed.
        path == "config" -> json(mapOf(
            "ads_platform" to "none", "admob_interstitial_id" to "", "ads_limit_time" to 60000,
            "show_vote_dialog" to true, "show_ads_first" to false, "realtime_updated_image" to false) +
            settings(root) +
            mapOf("category_version" to newest(dirs + root), "image_version" to newest(root.walk().toList())))
        path == "categories" -> json(dirs.mapIndexed { i, d ->
            mapOf("id" to d.name, "image_url" to (items(d).firstOrNull()?.let { base + d.name + "/" + (still(it) ?: it).name } ?: ""),
                "name" to d.name.replaceFirstChar { it.uppercase() }, "order" to i, "enabled" to true)
        })
        path == "images/images1" -> json(dirs.flatMap { d -> items(d).map { f ->
            val pic = ImageIO.read(still(f) ?: f)
            mapOf("key" to d.name + "_" + f.nameWithoutExtension, "url" to base + d.name + "/" + f.name, "category_id" to d.name,
                "thumbnail" to still(f)?.let { base + d.name + "/" + it.name }, "width" to (pic?.width ?: 0),
                "height" to (pic?.height ?: 0), "version" to (CRC32().apply { update(f.readBytes()) }.value and 0x7fffffff).toInt())
        } })
        isFile -> file.readBytes()
        else -> null
    }
    if (body == null) return ex.sendResponseHeaders(404, -1)
    ex.responseHeaders.add("Content-Type", if (isFile) types[file.extension.lowercase()] else "application/json")
    ex.sendResponseHeaders(200, body.size.toLong())
    ex.responseBody.write(body)
}

private fun items(dir: File): List<File> {
    val files = dir.listFiles { f -> f.isFile && f.extension.lowercase() in types }.orEmpty().sortedBy { it.name }
    val videos = files.filter { it.extension == "mp4" }.map { it.nameWithoutExtension }
    return files.filter { it.extension == "mp4" || it.nameWithoutExtension !in videos }
}

private fun still(video: File) = if (video.extension != "mp4") null
    else video.parentFile.listFiles { f -> f != video && f.nameWithoutExtension == video.nameWithoutExtension }?.firstOrNull()

private fun settings(root: File): Map<String, Any> = File(root, "config.json").takeIf { it.isFile }
    ?.let { Gson().fromJson(it.readText(), JsonObject::class.java).entrySet().associate { e -> e.key to e.value } }.orEmpty()

private fun newest(files: List<File>) = (files.maxOf { it.lastModified() } / 1000).toInt()

private fun json(v: Any) = Gson().toJson(v).toByteArray()

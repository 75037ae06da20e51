package id.garrilor.omox

import java.io.File
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * Starts the provider stand-in (stubs/RouteProviderStub.java) once in this test JVM and sends the
 * two provider hosts to it; every other URL keeps the JDK's handlers.
 */
object RouteProvider {
    private val hosts = setOf("photon.komoot.io", "valhalla1.openstreetmap.de")

    @Synchronized
    fun install() {
        // A system property, not a field: Robolectric may load this object in more than one class loader.
        if (System.getProperty("omox.provider.port") != null) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/RouteProviderStub.java", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val port = process.inputStream.bufferedReader().readLine().substringAfterLast(' ').toInt()
        val loopback = InetAddress.getLoopbackAddress().hostAddress
        // A URL made before the factory keeps the JDK's https handler, and URLs made against it inherit it.
        val jdk = URL("https://localhost/")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection =
                    if (url.host in hosts) URL("http", loopback, port, url.file).openConnection()
                    else URL(jdk, url.toExternalForm()).openConnection()
            }
        }
        System.setProperty("omox.provider.port", port.toString())
    }
}

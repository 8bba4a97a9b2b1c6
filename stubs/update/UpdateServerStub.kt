// Stand-in for LitNote's update server (https://updates.example, in the app's UpdateManager): an
// HTTPS server on 127.0.0.1:443 that serves the update manifest and the APK it names. Size and
// SHA-256 in the manifest are computed from the APK file served; version and build come from its
// name (lenote-<version>-<build>.apk). build/update-stub.sh makes its files under
// target/update-stub/: the hosts file and trust store the test JVM is pointed at
// (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore), the server's key store and the signed APKs.
package de.garvivo.mem.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object UpdateServerStub {
    /** target/update-stub/, found through the hosts-file setting that points the JVM at it. */
    val dir: File = System.getProperty("jdk.net.hosts.file")?.let { File(it).parentFile } ?: File("target/update-stub")

    /** A newer build than the app's manifest (versionCode 1). */
    val updateApk = File(dir, "lenote-1.1.0-2.apk")

    /** The same build as the app's manifest. */
    val currentApk = File(dir, "lenote-1.0.0-1.apk")

    /** DER bytes of the certificate both APKs are signed with. */
    val signingCertificate: ByteArray get() = File(dir, "signing.crt").readBytes()

    private var server: HttpsServer? = null

    /**
     * Serves [apk]. [product], [fileName] and [apkUrl] replace the manifest's own values; [tamper]
     * serves the APK with one byte changed after its hash was taken.
     */
    fun start(
        apk: File = updateApk,
        product: String = "Lenote",
        fileName: String = apk.name,
        apkUrl: String? = null,
        tamper: Boolean = false,
    ) {
        stop()
        val (version, build) = Regex("""lenote-(.+)-(\d+)\.apk""").matchEntire(apk.name)!!.destructured
        val bytes = apk.readBytes()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val served = if (tamper) bytes.copyOf().also { it[it.size / 2] = (it[it.size / 2].toInt() xor 1).toByte() } else bytes
        val apkPath = "/api/lenote-update/releases/$version/$build/android.apk"
        val manifest = """
            {"schemaVersion": 1, "product": "$product", "version": "$version", "buildNumber": $build,
             "publishedAtUtc": "${Instant.ofEpochMilli(apk.lastModified())}",
             "apk": {"url": "${apkUrl ?: "https://updates.example$apkPath"}", "fileName": "$fileName",
                     "sizeBytes": ${bytes.size}, "sha256": "$sha256"},
             "notes": "Neue Funktionen und Fehlerbehebungen."}
        """.trimIndent()
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(sslContext())
            createContext("/api/lenote-update/manifest") { respond(it, "application/json", manifest.toByteArray()) }
            createContext(apkPath) { respond(it, "application/vnd.android.package-archive", served) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun respond(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun sslContext(): SSLContext {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(dir, "server.p12").inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }
}

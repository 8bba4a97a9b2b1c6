// Stand-ins for the two parts of Android's package manager that the JVM host (Robolectric) can't
// run for the updater:
// - reading an APK's signer: Robolectric runs Android's own APK parser (getPackageArchiveInfo),
//   but Android's v2/v3 signature verifier maps the file through Android-only NIO classes, and
//   Robolectric's SigningInfo reports only the signers set on its shadow. ShadowApkSignatureVerifier
//   and ShadowPackageInfoCommonUtils take the signer from the APK's v1 (JAR) signature, which the
//   JDK verifies, and hand it to that SigningInfo.
// - PackageInstaller.Session.setStagingProgress, which Robolectric's session leaves to a binder it
//   doesn't have: ShadowStagingSession accepts it.
// Use: @Config(shadows = [ShadowApkSignatureVerifier::class, ShadowPackageInfoCommonUtils::class,
//     ShadowStagingSession::class]).
package de.garvivo.mem.stubs

import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.parsing.result.ParseInput
import android.content.pm.parsing.result.ParseResult
import android.util.apk.ApkSignatureVerifier
import com.android.internal.pm.parsing.PackageInfoCommonUtils
import com.android.server.pm.pkg.AndroidPackage
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

@Implements(ApkSignatureVerifier::class, isInAndroidSdk = false)
class ShadowApkSignatureVerifier {
    companion object {
        /** The signers of the APK's manifest entry, as the JDK verifies its JAR signature. */
        @JvmStatic
        @Implementation
        fun verify(input: ParseInput, apkPath: String, minSignatureSchemeVersion: Int): ParseResult<SigningDetails> {
            val signers = JarFile(apkPath, true).use { jar ->
                val entry = jar.getJarEntry("AndroidManifest.xml")
                entry?.let { jar.getInputStream(it).use { input -> input.readBytes() } }
                entry?.codeSigners.orEmpty().map { Signature(it.signerCertPath.certificates.first().encoded) }
            }
            return if (signers.isEmpty()) {
                input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "Keine Signatur in $apkPath")
            } else {
                input.success(SigningDetails(signers.toTypedArray(), SigningDetails.SignatureSchemeVersion.JAR))
            }
        }
    }
}

@Implements(PackageInfoCommonUtils::class, isInAndroidSdk = false)
class ShadowPackageInfoCommonUtils {
    companion object {
        @JvmStatic
        @Implementation
        fun generate(pkg: AndroidPackage, flags: Long, userId: Int): PackageInfo? {
            val info = reflector(Generator::class.java).generate(pkg, flags, userId)
            info?.signingInfo?.let { shadowOf(it).setSignatures(pkg.signingDetails.signatures) }
            return info
        }
    }

    @ForType(PackageInfoCommonUtils::class)
    interface Generator {
        @Static
        @Direct
        fun generate(pkg: AndroidPackage, flags: Long, userId: Int): PackageInfo?
    }
}

@Implements(PackageInstaller.Session::class)
class ShadowStagingSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    protected fun setStagingProgress(progress: Float) = Unit
}

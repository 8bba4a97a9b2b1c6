#!/usr/bin/env bash
# Prepares the update server stand-in's files (stubs/update/UpdateServerStub.kt) under
# target/update-stub/: the JVM hosts file (updates.example -> 127.0.0.1), the server's key store,
# the test JVM's trust store that holds its certificate, and the APKs the stand-in serves, signed
# with signing.p12 (the test reports its certificate as the installed app's signer).
set -euo pipefail
out="$1/target/update-stub"
framework=/usr/share/android-framework-res/framework-res.apk
pass=changeit
apks=(1.0.0:1 1.1.0:2)
done_marker="$out/.done-${#apks[@]}"
[ -f "$done_marker" ] && exit 0
rm -rf "$out"
mkdir -p "$out"
cd "$out"

echo "127.0.0.1 updates.example" > hosts

keytool -genkeypair -keystore server.p12 -storetype PKCS12 -storepass "$pass" -alias server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=updates.example -ext SAN=dns:updates.example 2>/dev/null
keytool -exportcert -keystore server.p12 -storepass "$pass" -alias server -file server.crt >/dev/null
keytool -importcert -noprompt -keystore truststore.p12 -storetype PKCS12 -storepass "$pass" \
    -alias updates.example -file server.crt 2>/dev/null

keytool -genkeypair -keystore signing.p12 -storetype PKCS12 -storepass "$pass" -alias litnote \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=LitNote 2>/dev/null
keytool -exportcert -keystore signing.p12 -storepass "$pass" -alias litnote -file signing.crt >/dev/null

# One APK per release, named as the manifest names it: lenote-<version>-<build>.apk.
for release in "${apks[@]}"; do
    version="${release%%:*}"
    build="${release##*:}"
    mkdir -p "apk-$build"
    cat > "apk-$build/AndroidManifest.xml" <<EOF
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="de.garvivo.mem"
    android:versionCode="$build"
    android:versionName="$version">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34" />
    <application android:label="LitNote" android:hasCode="false" />
</manifest>
EOF
    aapt package -f -M "apk-$build/AndroidManifest.xml" -I "$framework" -F "apk-$build/unsigned.apk"
    apksigner sign --ks signing.p12 --ks-pass "pass:$pass" --ks-key-alias litnote \
        --v4-signing-enabled false --out "lenote-$version-$build.apk" "apk-$build/unsigned.apk"
done
touch "$done_marker"

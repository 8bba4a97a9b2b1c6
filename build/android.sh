#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class paths, res for aapt), then runs Debian's
# aapt: it writes the libraries' R classes and the resource table that Robolectric loads.
set -euo pipefail
base=$1
target=$base/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt" "$target/assets"

unpack() { # aar, class dir
    local dir=$target/aar/$(basename "$1" .aar)
    [ -d "$dir" ] && return
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    # Debian's aapt knows framework-res of API 29 only
    if [ -f "$dir/res/values/values.xml" ]; then
        sed -i -e 's#<id name=#<item type="id" name=#g' -e '/<attr name="android:lStar"/d' "$dir/res/values/values.xml"
    fi
}
for aar in "$target"/aar-main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar-test/*.aar; do
    [ -f "$target/aar-main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

res=()
for lib in core-1.13.1 activity-1.9.3 savedstate-1.2.1 lifecycle-runtime-android-2.8.3 \
    lifecycle-viewmodel-android-2.8.3 customview-poolingcontainer-1.0.0 ui-android-1.7.5 material3-android-1.3.1; do
    res+=(-S "$target/aar/$lib/res")
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_" \
    --extra-packages androidx.core:androidx.activity:androidx.savedstate:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.customview.poolingcontainer:androidx.startup:androidx.compose.ui:androidx.compose.ui.graphics:androidx.compose.foundation:androidx.compose.material3
# The app's own R.java lives in src/main/java; res/values/public.xml keeps aapt's ids equal to it
rm -f "$target/generated-sources/aapt/de/garvivo/mem/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=de.garvivo.mem
PROPS

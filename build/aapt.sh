#!/usr/bin/env bash
# Android packaging for the Maven build, which knows no AAR: puts each AAR's classes.jar on the
# class path (main AARs beside the app's classes, test-only ones beside the tests), packages the
# app's res/ with every AAR's res/ through Debian's aapt into an .ap_, writes R for the app and each
# AAR package, and points Robolectric at the .ap_ and the manifest.
# Usage: aapt.sh <copied AARs dir> <build dir>
set -euo pipefail
aars=$1
build=$2
project=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$build/aars-unpacked
mkdir -p "$build/classes" "$build/test-classes/com/android/tools" "$build/generated-sources/r"

res=(-S "$project/src/main/res")
packages=()
for aar in $(cd "$aars" && find . -name '*.aar' | sort); do
    dir=$unpacked/${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aars/$aar" -d "$dir"
    fi
    classes=$build/classes
    case "$aar" in ./androidx/test/*) classes=$build/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$project/src/main/AndroidManifest.xml" "${res[@]}" \
    -I "$framework" --extra-packages "$extra" \
    -J "$build/generated-sources/r" -F "$build/resources.ap_"

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$build/resources.ap_
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_custom_package=com.sylemex.shadow
PROPERTIES

#!/bin/bash
# Runs before compiling (pom.xml, generate-sources): unpacks each aar that Maven copied to
# target/aar, puts its classes into target/classes, and runs Debian's aapt once over the app's
# res and every aar's res. Writes R.java, target/resources.ap_ and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
res=()
pkgs=()
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
for aar in "$T"/aar/*.aar; do
    d=$T/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$d"
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    if [ -f "$d/classes.jar" ]; then
        (cd "$T/classes" && jar xf "$d/classes.jar" && rm -rf META-INF)
    fi
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.zentatia.djminangremixoffline
PROPS

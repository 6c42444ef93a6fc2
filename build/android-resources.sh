#!/usr/bin/env bash
# Unpacks the aar dependencies, puts their classes on the class path, merges their assets and runs
# Debian's aapt to make R and the resource table that Robolectric reads (see README).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
mkdir -p "$t/aar" "$t/classes" "$t/test-aar-classes" "$t/assets" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=()
for f in "$t"/aars/*.aar; do
    name=$(basename "$f" .aar)
    d="$t/aar/$name"
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
    case "$name" in
        monitor-*|espresso-*|core-*|runner-*|ext-*) dest="$t/test-aar-classes" ;;
        *) dest="$t/classes" ;;
    esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
    done
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$t/assets/"
    [ -d "$d/res" ] && [ "$dest" = "$t/classes" ] && res+=(-S "$d/res")
done
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res[@]}" -A "$t/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages android.support.v7.appcompat:com.mikepenz.materialdrawer:com.mikepenz.iconics
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.zalrirex
PROPS

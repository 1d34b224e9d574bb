#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars and runs Debian's aapt over the app's
# resources and theirs: R.java for the app and each library package, and the resources APK
# that Robolectric reads (named in test_config.properties).
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
exploded=$target/aar-exploded
mkdir -p "$exploded" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=(-S "$root/src/main/res")
packages=()
for scope in main test; do
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for aar in "$target"/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=$exploded/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
        done
        if [ "$scope" = main ]; then
            [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.ixvoro.allvideo.downloader
PROPS

#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library aars copied to
# target/aars, puts their classes in target/classes, makes R for the app and each library package
# with Debian's aapt, and writes the file through which Robolectric finds the app's manifest,
# resources and assets.
#   usage: bash build-resources.sh <framework-res.apk>
set -euo pipefail
framework_res=$1
target=target
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" \
         "$target/test-classes/com/android/tools"
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    ${extra:+--extra-packages "$extra"} -A src/main/assets -I "$framework_res" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
here=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$target/resources.ap_
android_merged_assets=$here/src/main/assets
android_custom_package=com.ixlerel.dev5820.app63127
PROPS

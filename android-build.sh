#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) after maven-dependency-plugin has copied the AARs into
# target/aar/{main,test}: unpacks their classes, makes R with aapt for the app and every library
# whose AAR has ids, and writes BuildConfig. Usage: android-build.sh TARGET ANDROID_JAR API_BASE_URL DEBUG
set -euo pipefail
target=$1 android_jar=$2 api_base_url=$3 debug=$4
root=$(cd "$(dirname "$0")" && pwd)
work=$target/aar/unpacked
gen=$target/generated-sources/android
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen/com/gartarel/milnazaroor" "$target/classes" "$target/test-classes" "$target/android"

res_args=(-S "$root/src/main/res")
packages=()
unpack() { # AAR file, folder its classes go to
    local dir=$work/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
}

for aar in "$target"/aar/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir=$work/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 rejects <id name="x"/>, and the API 29 framework has no android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"/d' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

for aar in "$target"/aar/test/*.aar; do
    if [ ! -f "$target/aar/main/$(basename "$aar")" ]; then unpack "$aar" "$target/test-classes"; fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I "$android_jar" -J "$gen" -F "$target/android/resources.ap_" --extra-packages "$extra"

cat > "$gen/com/gartarel/milnazaroor/BuildConfig.java" <<EOF
package com.gartarel.milnazaroor;

public final class BuildConfig {
    public static final boolean DEBUG = $debug;
    public static final String API_BASE_URL = "$api_base_url";
}
EOF

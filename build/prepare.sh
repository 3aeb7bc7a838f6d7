#!/bin/bash
# Makes the Android parts Maven can't: unpacks the AARs' classes into the class output, runs Debian's aapt over the
# app's resources and every AAR's (R.java for each package, and the resource package Robolectric loads), and writes
# Robolectric's test_config.properties. Called by the pom in generate-sources with the build folder.
set -e
B="$1"; ROOT="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/classes" "$B/aar" "$B/generated-sources/r" "$B/robolectric-config/com/android/tools"
RES=(); PKGS=()
for aar in "$B"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$B/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$B/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$B/classes"; done
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && RES+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${RES[@]}" \
  -A "$ROOT/src/main/assets" -I "$FRAMEWORK" -J "$B/generated-sources/r" -F "$B/resources.ap_" \
  ${EXTRA:+--extra-packages "$EXTRA"}
cat > "$B/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.ellenor.scrapbook
PROPS

#!/usr/bin/env bash
# Unpacks the AAR dependencies, builds R and the resource package with Debian's aapt, merges the manifests and
# writes Robolectric's test config. Run by Maven in generate-sources: build/android-resources.sh <target dir>
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
aars=$target/aars
work=$target/aar-unpacked
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$work" "$target/classes" "$target/aar-classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/assets"

# 1. unpack each AAR once; its classes go to target/classes, which is on the compile and test class path
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/aar-classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/aar-classes"; done
    touch "$dir/.done"
  fi
  # their assets are merged for Robolectric
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
done
cp -ru "$target/aar-classes/." "$target/classes/"

# 2. patch what aapt 1 rejects, merge the manifests, list each AAR's package
python3 "$base/build/android_prepare.py" "$base" "$target" "$work"

# 3. R and the resource package
resdirs=(-S "$base/src/main/res")
for dir in "$work"/*/; do [ -d "$dir/res" ] && resdirs+=(-S "$dir/res"); done
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" "${resdirs[@]}" -I "$framework" \
  -J "$target/generated-sources/r" --extra-packages "$(cat "$target/extra-packages.txt")" \
  -A "$target/assets" -F "$target/resources.ap_"

# 4. Robolectric reads this from the test class path
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.teltezo.CitizensPatrol
PROPS

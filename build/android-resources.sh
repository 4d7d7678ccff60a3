#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and links the app's and the AARs' resources with
# Debian's aapt: R classes for every library package and a resource apk for Robolectric.
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar-unpacked
gen=$target/generated-sources/aapt
stamp=$target/.android-resources.stamp
newest=$(ls -t "$root/src/main/AndroidManifest.xml" $(find "$root/src/main/res" -type f) | head -1)
if [ -f "$stamp" ] && [ "$stamp" -nt "$newest" ] && [ -d "$gen" ]; then exit 0; fi

rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes"

unpack() { # <aar> <classes dir>
  local dir=$aars/$(basename "$1" .aar)
  unzip -qo "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
  return 0
}
for aar in $(ls "$target/aars/main"/*.aar | sort); do unpack "$aar" "$target/classes"; done
for aar in $(ls "$target/aars/all"/*.aar | sort); do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# aapt v1 knows neither API 31's android:lStar nor aapt2's <id name="x"/> tag
for dir in "$aars"/core-1.*; do
  find "$dir/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
done
find "$aars" -path '*/res/*' -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +

resdirs=() packages=()
for aar in $(ls "$target/aars/main"/*.aar | sort); do
  dir=$aars/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resdirs+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${resdirs[@]}" -F "$target/app.apk" -m -J "$gen" --extra-packages "$extra"

# the app's own R.java (with its fixed numbers) stays in the sources
rm -f "$gen/com/oblano/color/R.java"
core_r=$gen/androidx/core/R.java
if [ -f "$core_r" ] && ! grep -q ColorStateListItem_android_lStar "$core_r"; then
  sed -i 's/\(public static final int ColorStateListItem_lStar=[^;]*;\)/\1\n        public static final int ColorStateListItem_android_lStar=ColorStateListItem_lStar;/' "$core_r"
fi
touch "$stamp"

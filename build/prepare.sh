#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml). Maven puts no AAR on a class path, so this
# unpacks the AARs that copy-dependencies left in target/aar/{main,test}: their classes go to
# target/classes (main) or target/test-classes (test-only ones). Then Debian's aapt packages the
# app's resources with the libraries' into target/resources.ap_ and writes the libraries' R classes;
# the app keeps its committed R.java. Last, Robolectric is told where the manifest and the
# resources are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes" "$t/aar-x" "$t/assets"

unpack() { # $1 aar, $2 class output dir
  local name out
  name=$(basename "$1" .aar)
  out="$t/aar-x/$name"
  if [ ! -f "$out/.done" ]; then
    rm -rf "$out"; mkdir -p "$out"
    unzip -q -o "$1" -d "$out"
    # aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    if [ -d "$out/res" ]; then
      find "$out/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
    touch "$out/.done"
  fi
  # Unpacked once per build; mvn clean starts over.
  [ -f "$2/.aar-$name" ] && return 0
  for jar in "$out/classes.jar" "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  touch "$2/.aar-$name"
}

res_args=(); packages=()
for aar in "$t"/aar/main/*.aar; do
  unpack "$aar" "$t/classes"
  name=$(basename "$aar" .aar)
  [ -d "$t/aar-x/$name/res" ] && res_args+=(-S "$t/aar-x/$name/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar-x/$name/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
for aar in "$t"/aar/test/*.aar; do
  [ -f "$t/aar/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

gen="$t/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$gen" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java is committed; aapt's copy of it would clash.
rm -f "$gen/uz/viloyat/muammolar/inspector/R.java"
# androidx.core reads ColorStateListItem_android_lStar; it stands at the same index as the
# library's own lStar attribute, which aapt kept.
core_r="$gen/androidx/core/R.java"
if [ -f "$core_r" ] && ! grep -q 'ColorStateListItem_android_lStar' "$core_r"; then
  sed -i -E 's#^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' "$core_r"
fi

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=uz.viloyat.muammolar.inspector
PROPS

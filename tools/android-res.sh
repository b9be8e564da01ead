#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied on the class path, and makes R and the resource
# package with Debian's aapt (there is no Android SDK here). Run by Maven at generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
[ -n "${1:-}" ] && [ "$1" != --r-only ] && T=$1  # the build folder Maven gives
FW=/usr/share/android-framework-res/framework-res.apk
resdirs=() packages=()
if [ "${1:-}" = --r-only ]; then  # R alone, into the given folder, from the AARs unpacked before
  R=$2
  for d in $T/aar/*/; do
    [ -d "$d/res" ] && resdirs+=(-S "$d/res") && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
  extra=$(IFS=:; echo "${packages[*]}")
  exec aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FW \
    -S src/main/res "${resdirs[@]}" --extra-packages "$extra" -J "$R"
fi
rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r

unpack() { # aar dir, classes dir
  local d=$T/aar/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -x 'META-INF/*' -d "$2" 2>/dev/null || true
  done
  echo "$d"
}

for a in $T/aars/*.aar; do
  d=$(unpack "$a" $T/classes)
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt2-only idioms that aapt1 refuses, rewritten with the same meaning
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    resdirs+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for a in $T/test-aars/*.aar; do
  [ -f "$a" ] && unpack "$a" $T/test-classes > /dev/null
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res "${resdirs[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_custom_package=com.live.hootout
PROPS

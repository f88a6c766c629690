#!/usr/bin/env bash
# Puts the AARs' classes on the class path and packages the resources with Debian's aapt:
# the app's res/ and each AAR's res/ are linked against an API 34 resource table, the library
# packages get aapt's R classes, the app keeps its hand-written R.java, and a packaged resource
# whose id differs from R.java fails the build. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
APP_PACKAGE=com.taltenix.Exir
rm -rf $T/aar/unpacked $T/generated-sources/aapt $T/aapt/symbols
mkdir -p $T/aar/unpacked $T/generated-sources/aapt $T/aapt/symbols $T/classes $T/test-classes

unpack() { # aar, classes folder
  local name dir
  name=$(basename "$1" .aar)
  dir=$T/aar/unpacked/$name
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}

res_args=()
packages=()
for aar in $T/aar/main/*.aar; do
  unpack "$aar" $T/classes
  dir=$T/aar/unpacked/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know AAPT2's <id name="x"/> element
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in $T/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I $T/aapt/android-all-aapt.jar \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  --output-text-symbols $T/aapt/symbols -F $T/resources.ap_ -J $T/generated-sources/aapt
rm -f "$T/generated-sources/aapt/${APP_PACKAGE//.//}/R.java"

# Every resource of the app's own R.java that was packaged keeps the id R.java gives it.
declared=$(grep -oE 'class [a-z]+|int [A-Za-z0-9_]+ = [0-9]+' src/main/java/${APP_PACKAGE//.//}/R.java \
  | awk '/^class/ {t=$2; next} {print t, $2, $4}')
fail=0
while read -r type name id; do
  packaged=$(awk -v t="$type" -v n="$name" '$2 == t && $3 == n {print $4}' $T/aapt/symbols/R.txt)
  [ -n "$packaged" ] || continue
  if [ $((packaged)) -ne "$id" ]; then
    echo "resource id mismatch: $type/$name is $((packaged)) in the package, $id in R.java" >&2
    fail=1
  fi
done <<< "$declared"
[ "$fail" = 0 ] || exit 1

# Robolectric finds the packaged resources through this file.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PACKAGE
EOF

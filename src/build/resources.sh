#!/usr/bin/env bash
# Run by the pom's antrun step (generate-sources): unpacks the AARs that Maven copied to
# $1/aars, puts their classes on the main (or, for test-only AARs, the test) class path, and has
# Debian's aapt build the resource apk and the libraries' R classes. Usage: resources.sh <target dir> <framework-res.apk>
set -e
T=$1 GEN=$1/generated-sources/r
rm -rf "$T/aar" "$GEN"
mkdir -p "$T/aar" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
for f in "$T"/aars/test/*.aar; do
  n=$(basename "$f" .aar)
  unzip -qo "$f" -d "$T/aar/$n"
  if [ -f "$T/aars/main/$n.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  if [ -f "$T/aar/$n/classes.jar" ]; then unzip -qo "$T/aar/$n/classes.jar" -d "$out"; fi
done
S=() P=
for d in "$T"/aar/*; do
  if [ -d "$d/res" ]; then
    S+=(-S "$d/res")
    # aapt 1 reads neither the short <id name="x"/> nor core's android:lStar attribute.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
  fi
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$2" -S src/main/res "${S[@]}" \
  -A src/main/assets -J "$GEN" --extra-packages "${P#:}" -F "$T/resources.ap_"
# The hand-written R.java keeps the app's own ids.
rm "$GEN/com/miberix/base/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.miberix.base\n' \
  "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"

#!/usr/bin/env bash
# Unpacks the AARs' classes into target/classes, then runs Debian's aapt: R.java (with
# android.support.compat.R for support-compat's code) and the resources APK that Robolectric loads.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
for f in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  unzip -q -o "$d/classes.jar" -d $T/classes
done
aapt package -f -m --auto-add-overlay --extra-packages android.support.compat \
  -M src/main/AndroidManifest.xml -S src/main/res -S $T/aar-x/support-compat-28.0.0/res \
  -A src/main/assets -I "$1" -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > $T/test-classes/com/android/tools/test_config.properties

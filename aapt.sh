#!/bin/sh
# Unpacks the library aars and makes R and the resource package with Debian's aapt.
set -e
B=$(pwd); cd target
S= P=
for a in aars/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then S="$S -S $d/res"; fi
  P="$P${P:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
for a in test-aars/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" classes.jar -d "$d"
  unzip -qo "$d/classes.jar" -d test-classes
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages "$P" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" $S -A "$B/src/main/assets" \
  -J generated-sources/r -F app.ap_
cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$B/target/app.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=com.velnora
END

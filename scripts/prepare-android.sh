#!/usr/bin/env bash
# Puts the support library's AAR classes on the class path, makes R from src/main/res with aapt and
# compiles it (the first commit's R.java stays out of the compile),
# and tells Robolectric where the resources and the manifest are.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-tmp"
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  rm -f "$target/aar-tmp/classes.jar"
  unzip -qo "$aar" classes.jar -d "$target/aar-tmp" 2>/dev/null || continue
  unzip -qo "$target/aar-tmp/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? = 11 ]
done
for aar in "$target"/test-aar/*.aar; do
  [ -e "$aar" ] || continue
  unzip -qo "$aar" classes.jar -d "$target/aar-tmp"
  mv "$target/aar-tmp/classes.jar" "$target/test-aar/monitor-classes.jar"
done
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" "$target/generated-sources/r/com/lordanix/xqw/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.lordanix.xqw
PROPS

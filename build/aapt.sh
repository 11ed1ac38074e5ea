#!/bin/bash
# Runs in Maven's generate-sources phase (pom.xml): unpacks the support library AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path,
# makes R (constant ids) for the app, its library packages and each AAR with Debian's aapt,
# and writes the test_config.properties through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res_args=(-S src/main/res)
packages=com.talvatra.libUiFragments:com.talvatra.lab_mate
while IFS= read -r aar; do
  rel=${aar#$T/aars/}
  dir="$T/aar-unpacked/${rel//\//_}"
  unzip -q -o "$aar" -d "$dir"
  case "$rel" in androidx/test/*) classes="$T/test-classes" ;; *) classes="$T/classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
  fi
done < <(find "$T/aars" -name '*.aar' | sort)
asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# the tree holds its own einsteindesktop/Manifest.java
rm -f "$T/generated-sources/r/com/talvatra/einsteindesktop/Manifest.java"
root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_custom_package=com.talvatra.einsteindesktop
PROPS

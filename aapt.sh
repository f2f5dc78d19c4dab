#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the AAR libraries' classes on the class paths (Maven puts no AAR there)
# and makes R and the resource package with Debian's aapt, for the build and for Robolectric.
set -eu
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p "$t/classes" "$t/test-aar-classes" "$t/generated-sources/r" "$t/test-config/com/android/tools" "$t/aar"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$t/classes"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  # the com.android.support resources clash with androidx.core's attributes; their R still comes from --extra-packages
  case "$a" in */support-*) ;; *) [ ! -d "$d/res" ] || res+=(-S "$d/res") ;; esac
done
for a in "$t"/test-aars/*.aar; do
  [ ! -f "$t/aars/$(basename "$a")" ] || continue
  unzip -qo "$a" classes.jar -d "$t/aar/test" && unzip -qo "$t/aar/test/classes.jar" -d "$t/test-aar-classes"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/app.ap_"
cat > "$t/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=fi.mivenix.eflexfuelapp
PROPS

#!/usr/bin/env bash
# Unpacks the androidx AARs (classes onto the class path, res to aapt), makes the R classes
# with Debian's aapt, and tells Robolectric where the resources are.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename $a .aar); mkdir -p $d; unzip -qo $a -d $d
  # Debian's aapt (v1) does not take <id name="x"/>
  [ -d $d/res ] && find $d/res -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
done
args=()
pk=()
for r in $T/aar/*/res; do
  [ -d "$r" ] || continue
  d=$(dirname $r)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  args+=(-S $r); pk+=($p)
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$pkg
P

#!/bin/sh
# Build step (run by the pom in the initialize phase): unpacks the AARs that Maven copied into
# target/aar (classes.jar into target/classes, res/ for aapt), makes the resource include with
# android:lStar from android-all 12, then runs Debian's aapt to write R (target/generated-sources/r)
# and the resource package that Robolectric reads (target/resources.ap_).
# Usage: tools/r.sh "<extra R packages, colon separated>"
set -e
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/generated-sources/r
RES=""
PKGS="$1"
for aar in $T/aar/*.aar; do
  [ -e "$aar" ] || continue
  n=$(basename "$aar" .aar)
  mkdir -p $T/aar-x/$n
  unzip -qo "$aar" -d $T/aar-x/$n
  [ -f $T/aar-x/$n/classes.jar ] && unzip -qo $T/aar-x/$n/classes.jar -d $T/classes
  # the old support library's resources clash with androidx core's; the code uses its classes only
  case $n in support-*) continue;; esac
  if [ -d $T/aar-x/$n/res ] && [ -n "$(ls -A $T/aar-x/$n/res)" ]; then
    # Debian's aapt knows no <id name="x"/> (newer AARs use it): write it as <item type="id"/>
    find $T/aar-x/$n/res -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
    RES="$RES -S $T/aar-x/$n/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar-x/$n/AndroidManifest.xml | head -1)
    [ -n "$p" ] && PKGS="$PKGS:$p"
  fi
done
# framework resources of API 31 (android:lStar and the other attributes newer than Debian's API 29)
if [ ! -f $T/framework31.apk ]; then
  rm -rf $T/fw31 && mkdir -p $T/fw31
  unzip -qo $T/fw/android-all-*.jar 'AndroidManifest.xml' 'resources.arsc' 'res/*' -d $T/fw31
  (cd $T/fw31 && zip -qr0 ../framework31.apk .)
fi
PKGS=$(echo "$PKGS" | sed 's/^://')
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk -I $T/framework31.apk \
  --extra-packages "$PKGS" -J $T/generated-sources/r -F $T/resources.ap_ > $T/aapt.log 2>&1 \
  || { grep -v 'ResourceType W' $T/aapt.log; exit 1; }
# Robolectric reads the resource package, manifest and assets from this file
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_assets=$(pwd)/src/main/assets
android_custom_package=com.nordanix.zbs
P

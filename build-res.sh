#!/bin/sh
# Called by pom.xml: unpacks every AAR, puts its classes in target/classes, then aapt builds the R
# classes (the app's and each AAR's package) and the resource apk that Robolectric reads.
set -e
t=$PWD/target S= P=
mkdir -p $t/classes/com/android/tools $t/generated-sources/r
for a in $t/aar/*.aar; do
  d=${a%.aar}
  mkdir -p $d && (cd $d && jar xf $a)
  [ -f $d/classes.jar ] && (cd $t/classes && jar xf $d/classes.jar)
  [ -d $d/res ] && S="$S -S $d/res"
  P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay --extra-packages ${P#:} -M src/main/AndroidManifest.xml \
  -S src/main/res $S -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=src/main/AndroidManifest.xml\nandroid_resource_apk=%s\nandroid_custom_package=com.miroza.pangakosayobest\n' \
  $t/resources.ap_ > $t/classes/com/android/tools/test_config.properties

#!/bin/bash
# Unpacks the AARs (classes into target/classes, resources for aapt), then aapt makes R and
# target/resources.ap_, and Robolectric's test_config.properties points at them.
set -e
cd "$(dirname "$0")/.."
T=target; rm -rf $T/aar $T/aarres $T/generated-sources/r; mkdir -p $T/aar $T/aarres $T/generated-sources/r $T/classes
RES=""; PK=""
for a in $T/deps/*.aar; do n=$(basename $a .aar); mkdir -p $T/aar/$n; (cd $T/aar/$n && unzip -q -o ../../../$a)
  [ -f $T/aar/$n/classes.jar ] && (cd $T/classes && unzip -q -o ../aar/$n/classes.jar)
  if [ -d $T/aar/$n/res ]; then cp -r $T/aar/$n/res $T/aarres/$n; RES="$RES -S $T/aarres/$n"; PK="$PK:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$n/AndroidManifest.xml | head -1)"; fi
done
find $T/aarres -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages ${PK#:}
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=emb.remuc\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties

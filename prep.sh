#!/bin/bash
# Unpacks the AARs into target/classes and makes R (com.jalnovel.charger and the packages the code imports) with Debian's aapt.
set -e
T=target
rm -rf $T/aar; mkdir -p $T/aar $T/classes $T/generated-sources/r
for f in $T/aars/*.aar; do n=$(basename $f .aar); unzip -qo $f -d $T/aar/$n; [ -f $T/aar/$n/classes.jar ] && unzip -qo $T/aar/$n/classes.jar -d $T/classes; done
RES=""; for d in $T/aar/*/res; do [ -d $d ] && RES="$RES -S $d"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages android.support.v7.appcompat:com.jalnovel.charger.widget:info.hoang8f.android.segmented
mkdir -p $T/test-classes/com/android/tools
printf "android_resource_apk=$PWD/$T/resources.ap_\nandroid_merged_manifest=$PWD/src/main/AndroidManifest.xml\nandroid_merged_assets=$PWD/src/main/assets\n" > $T/test-classes/com/android/tools/test_config.properties

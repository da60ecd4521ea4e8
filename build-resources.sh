#!/bin/sh
# Run by Maven in generate-sources (pom.xml): unpacks each aar's classes into target/classes so
# javac and Robolectric see them, has Debian's aapt make R.java and the resource table, and writes
# Robolectric's test_config.properties. Argument: the android framework-res.apk for aapt's -I.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
for a in $T/aar/*.aar; do
	d=${a%.aar}
	rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
	if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
	-S $T/aar/appcompat-v7/res -S $T/aar/library/res -I "$1" \
	-J $T/generated-sources/r -F $T/resources.ap_ \
	--extra-packages android.support.v7.appcompat:com.viewpagerindicator
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.welsavan\n' \
	"$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties

#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (classes onto the class path), then has Debian's
# aapt make R (the app's and each library's) and the resources apk that Robolectric reads.
set -e
T=target
rm -rf $T/generated-sources/annotations
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=(-S src/main/res)
PKGS=com.torvefen.persistentsearchview
for a in $T/aar/*.aar; do
    d=${a%.aar}
    if [ ! -d "$d" ]; then
        unzip -qo "$a" -d "$d"
        # aapt reads ids declared as <item type="id">, not the newer <id> tag
        [ -d "$d/res" ] && grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    fi
    unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' 2>/dev/null || true; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        RES+=(-S "$d/res")
        p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
        # androidx.cardview's R is committed in src/main/java
        [ "$p" != androidx.cardview ] && PKGS=$PKGS:$p
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages $PKGS -F $T/resources.ap_
B=$(pwd)/$T
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=com.valtevik.kitapsozleri
P
echo "$B/classes:$(cat $T/deps.txt)" > $T/cp.txt

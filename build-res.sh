#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes into target/classes, androidx.test's
# into target/test-libs) and makes R for the app and every library, and the resource APK, with aapt.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-libs $t/generated-sources/r
res=(); pkgs=()
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    if [[ $aar == */androidx.test.* ]]; then
        cp "$d/classes.jar" "$t/test-libs/$(basename "$d" | sed 's/^androidx\.test\.\([a-z]*\)-.*/\1/').jar"
        continue
    fi
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# The app holds its own Manifest class.
rm -f $t/generated-sources/r/com/tools/whatsbox/Manifest.java

#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after the AARs are copied to target/aar, since
# Maven puts no AAR on a class path. Each AAR's classes go to target/classes; Debian's aapt links the
# app's res with every AAR's res into target/resources.ap_, the apk that Robolectric loads, and makes
# the AARs' R classes. The app's own R is src/main/java/com/daltafen/meetingreminder/R.java, whose
# ids src/main/res/values/public.xml pins.
set -euo pipefail
t=target
gen=$t/generated-sources/aapt
rm -rf $t/aar-res $gen
mkdir -p $t/classes $gen $t/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar-res/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes; fi
    done
    if [ -d "$d/res" ]; then
        # aapt1 takes no <id name=".."/> in values: write it as an id item.
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' || true
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $gen \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $gen/com/daltafen/meetingreminder/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" \
    > $t/test-classes/com/android/tools/test_config.properties

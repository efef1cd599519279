#!/bin/bash
# Unpacks the AARs copied by maven-dependency-plugin, puts their classes on the class path and
# packages the app's and the AARs' resources with aapt for Robolectric.
set -e
cd "$(dirname "$0")/../.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/generated-sources/aapt
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt
recursos=(); paquetes=()
for tipo in main test; do
    destino=$T/classes; [ $tipo = test ] && destino=$T/test-classes
    for aar in $T/aar/$tipo/*.aar; do
        d=$T/aar/x/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $destino -x 'META-INF/*'
        done
        if [ -d "$d/res" ]; then
            # aapt v1 does not take <id name="x"/>.
            find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} +
            recursos+=(-S "$d/res")
        fi
        paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${recursos[@]}" --extra-packages "$(IFS=:; echo "${paquetes[*]}")" \
    -J $T/generated-sources/aapt -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=app.torribex
FIN

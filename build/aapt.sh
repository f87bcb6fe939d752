#!/bin/bash
# Runs Debian's aapt over the app's resources and every .aar's resources: writes the R classes
# (com.zallelia.R, com.alveno.nim.R and the libraries'), the resource package Robolectric reads,
# and puts each .aar's classes.jar on the classpaths (target/classes).
set -euo pipefail
BASE="$1"; TARGET="$2"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
UNPACKED="$TARGET/aar-unpacked"
rm -rf "$UNPACKED" "$TARGET/generated-sources/r"
mkdir -p "$UNPACKED" "$TARGET/classes/com/android/tools" "$TARGET/generated-sources/r"
RES_ARGS=()
PACKAGES="com.alveno.nim"
for aar in "$TARGET"/aars/*.aar; do
    dir="$UNPACKED/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$TARGET/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt2 writes <id name="x"/> in values; aapt v1 reads only <item type="id" .../>
        find "$dir/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        RES_ARGS+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        PACKAGES="$PACKAGES:$pkg"
    fi
done
aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" \
    -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
    -I "$FRAMEWORK" \
    --extra-packages "$PACKAGES" \
    -J "$TARGET/generated-sources/r" \
    -F "$TARGET/resources.ap_"
cat > "$TARGET/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.zallelia
PROPS

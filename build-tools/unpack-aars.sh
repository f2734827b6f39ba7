#!/usr/bin/env bash
# Puts the AARs that copy-dependencies left in target/aars on the class path (target/classes),
# and makes the libraries' R classes with Debian's aapt over the app's and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar-unpacked classes=target/classes
rm -rf "$out" target/generated-sources/r && mkdir -p "$out" "$classes" target/generated-sources/r
res_args=() packages=()
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar) dir="$out/$name"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt (v1) knows neither aapt2's <id name=".."/> nor android:lStar (API 31).
        find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
rm -rf "$classes/META-INF/MANIFEST.MF" "$classes/module-info.class"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors -0 vrm -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk -m \
    -J target/generated-sources/r --extra-packages "$extra"
# The committed R.java stays the app's only R.
rm -f target/generated-sources/r/net/calranix/gamepad/R.java
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/app.apk
android_custom_package=net.calranix.gamepad
PROPS

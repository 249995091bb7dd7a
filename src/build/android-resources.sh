#!/bin/bash
# Unpacks the AAR dependencies (copied to target/aars by maven-dependency-plugin): their classes go
# to target/classes, their res/ and assets/ are linked with the app's by Debian's aapt into the R
# classes (target/r) and the resource apk that Robolectric loads (target/app.apk).
set -euo pipefail
cd "$(dirname "$0")/../.."
framework=/usr/share/android-framework-res/framework-res.apk
out=target
mkdir -p $out/classes $out/r $out/aar $out/assets
res_args=()
packages="com.dallatra.payments:com.flutterwave.raveandroid"
for aar in $out/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        # aapt v1 rejects these forms in library resources
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's/<id name=/<item type="id" name=/g' \
                -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
            find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
        fi
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $out/classes -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $out/classes -x 'META-INF/*'
    done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." $out/assets/
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
done
rm -rf $out/r && mkdir -p $out/r
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A $out/assets -I $framework \
    --extra-packages "$packages" \
    -J $out/r -F $out/app.apk

#!/bin/sh
# Unpacks the AARs that Maven copied into <target>/aars onto the class path (<target>/test-aars onto
# the test class path), then runs aapt over the
# app's resources and theirs: R classes for the app and each library, and the resource apk that
# Robolectric reads.
set -e
target="$1"
aapt="${2:-aapt}"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/exploded" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=""
packages=""
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/exploded/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
    fi
    # a stamp in the class folder, so that a class folder made anew gets the classes again
    if [ ! -f "$target/classes/META-INF/aar-$name" ]; then
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
        done
        mkdir -p "$target/classes/META-INF" && touch "$target/classes/META-INF/aar-$name"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        res_args="$res_args -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages${packages:+:}$pkg"
    fi
done
"$aapt" package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res $res_args \
    $( [ -d src/main/assets ] && echo "-A src/main/assets") \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$packages"
for aar in "$target"/test-aars/*.aar; do
    [ -f "$aar" ] || continue
    name=test-$(basename "$aar" .aar)
    dir="$target/exploded/$name"
    [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
    if [ ! -f "$target/test-classes/META-INF/aar-$name" ]; then
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/test-classes"
        mkdir -p "$target/test-classes/META-INF" && touch "$target/test-classes/META-INF/aar-$name"
    fi
done
base=$(cd "$target" && pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$base/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.galsatia.hf
PROPS

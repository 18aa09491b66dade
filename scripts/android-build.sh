#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes on the main and test class
# paths, and compiles and links the libraries' and the app's resources with Debian's aapt2 into
# target/android/resources.apk and the library packages' R classes.
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/android
gen=$target/generated-sources/aapt
rm -rf "$work" "$gen"
mkdir -p "$work/lib" "$work/flat" "$gen" "$target/classes" "$target/test-classes"

# Unzips one AAR and its jars' classes into the given class folder.
unpack() {
    local dir=$work/lib/$(basename "$1" .aar)
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}

for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# API 29's framework has no android:lStar, which androidx.core declares.
grep -rl 'name="android:lStar"' "$work"/lib/*/res 2>/dev/null | xargs -r sed -i '/name="android:lStar"/d'

overlays=()
packages=()
for dir in "$work"/lib/*/; do
    name=$(basename "$dir")
    [ -f "$target/aar/main/$name.aar" ] || continue
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && [ "$package" != androidx.recyclerview ] && packages+=("$package")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
        overlays+=(-R "$work/flat/$name.zip")
    fi
done
aapt2 compile --dir "$root/src/main/res" -o "$work/flat/app.zip"

# Every id in the committed R classes keeps its value: one stable-ids line for each field.
awk '/static final class/ { type = $5 }
     /public static int [A-Za-z0-9_]+ = [0-9]+;/ && type != "styleable" {
         sub(";", "", $6); printf "com.lanlenor.dotnetiptv:%s/%s = 0x%08x\n", type, $4, $6 }' \
    "$root/src/main/java/com/lanlenor/dotnetiptv/R.java" \
    "$root/src/main/java/androidx/recyclerview/R.java" > "$work/stable-ids.txt"

aapt2 link -o "$work/resources.apk" -I "$framework" \
    --manifest "$root/src/main/AndroidManifest.xml" \
    --java "$gen" --non-final-ids --auto-add-overlay \
    --stable-ids "$work/stable-ids.txt" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    "${overlays[@]}" -R "$work/flat/app.zip"

# The committed R classes stay; core's code still reads the lStar index under its android: name.
rm -f "$gen/com/lanlenor/dotnetiptv/R.java"
sed -i -E 's/^( *)public static int ColorStateListItem_lStar *= *([0-9]+);/&\n\1public static int ColorStateListItem_android_lStar=\2;/' \
    "$gen/androidx/core/R.java"

#!/usr/bin/env bash
# Puts the AndroidX AARs that Maven copied onto the classpath (their classes.jar) and makes R and the
# resource apk with Debian's aapt: the app's resources first, then each AAR's.
set -euo pipefail
base=$1
target=$2

unpack() { # aar folder, classes folder, unpack folder
    mkdir -p "$2" "$3"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$3/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
            # aapt 1 rejects <id name="x"/> in values.
            if [ -d "$dir/res" ]; then
                grep -rl '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]+)" ?/>#<item type="id" name="\1"/>#g' || true
            fi
        fi
        if [ -f "$dir/classes.jar" ]; then
            unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
        fi
    done
}

unpack "$target/aar/main" "$target/classes" "$target/aar-unpacked/main"
unpack "$target/aar/test" "$target/test-classes" "$target/aar-unpacked/test"

args=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aar-unpacked/main/*/; do
    if [ -d "$dir/res" ]; then
        args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$package" ]; then
        packages+=("$package")
    fi
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${args[@]}" -A "$base/src/main/assets" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/app-resources.ap_"

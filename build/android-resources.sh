#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (target/aar/main, target/aar/test): their classes go to
# target/classes (test AARs to target/test-classes), their res/ to aapt. Then Debian's aapt makes R
# (target/generated-sources/r) and the resources apk (target/resources.ap_) from the app's res and assets.
# A third argument names a flavour's res folder, which overrides the app's (see the profiles in pom.xml).
set -euo pipefail
target=$1
framework=$2
flavour=${3:-}
base=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # <aar dir> <classes dir>
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ ! -e "$jar" ] || unzip -qo "$jar" -d "$2"
        done
    done
}
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

args=()
packages=()
for dir in "$target"/aar/main/*/; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && [ -d "$dir/res" ] && packages+=("$package")
done
flavourRes=()
[ -n "$flavour" ] && flavourRes=(-S "$base/$flavour")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$target/r.new" && mkdir -p "$target/r.new"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${flavourRes[@]}" -S "$base/src/main/res" "${args[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/r.new" -F "$target/resources.ap_"
# R.java is replaced only when it changed, so an unchanged R does not make the compiler rebuild everything.
find "$target/r.new" -name R.java | while read -r r; do
    dest="$target/generated-sources/r/${r#"$target/r.new/"}"
    mkdir -p "$(dirname "$dest")"
    cmp -s "$r" "$dest" || cp "$r" "$dest"
done
rm -rf "$target/r.new"

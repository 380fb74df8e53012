#!/usr/bin/env bash
# Android's build step for one module, run by Maven (exec-maven-plugin) from the module's folder.
# Unpacks the AARs that maven-dependency-plugin copied into target/aar: their classes go into
# target/classes, or target/test-classes for those only the tests use. Then Debian's aapt packs
# the module's resources and assets with the AARs' resources into target/resources.ap_ and writes R
# for the module's package and each AAR's package. A class that src/main/java already holds
# (001_com's androidx.core.R and Manifest) is not compiled a second time.
set -euo pipefail
gen=target/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen" target/classes target/test-classes
res=(-S src/main/res) packages=() assets=()
for aar in target/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=target/aar/$name
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    classes=target/test-classes
    if [ -f "target/aar/main/$name.aar" ]; then
        classes=target/classes
        if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
done
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" -J "$gen" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" -F target/resources.ap_
(cd "$gen" && find . -name '*.java') | while read -r java; do
    if [ -f "src/main/java/$java" ]; then rm "$gen/$java"; fi
done

#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs that Maven copied to target/aar on
# the class path and links the app's resources with theirs by Debian's aapt (R sources and an .ap_).
set -euo pipefail
cd "$(dirname "$0")"
target=target
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    dir=${aar%.aar}
    classes=$target/classes
    [[ $aar == */test/* ]] && classes=$target/test-classes
    rm -rf "$dir" && mkdir -p "$dir" "$classes"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
        # aapt v1 does not take aapt2's short form of an id.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

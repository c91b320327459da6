#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of every AAR that Maven resolved
# (copied to target/aar) onto the class path (target/classes), and has Debian's aapt make R.java
# for the app and for the support libraries that read their own R, plus the resource package
# that Robolectric loads.
set -euo pipefail
mkdir -p target/classes target/generated-sources/aapt
res=(-S src/main/res)
pkgs=()
for aar in target/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && mkdir -p "$d"
    # status 11: a name not matched (no res folder, a classes.jar without classes)
    unzip -qqo "$aar" classes.jar 'res/*' R.txt AndroidManifest.xml -d "$d" || [ $? -eq 11 ]
    unzip -qqo "$d/classes.jar" '*.class' -d target/classes || [ $? -eq 11 ]
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
    -J target/generated-sources/aapt -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_

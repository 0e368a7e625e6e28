#!/usr/bin/env bash
# Build step run by the pom in generate-sources: Maven puts no AAR on a class path, so this unpacks
# each AAR that copy-dependencies left in target/aars, puts its classes into target/classes, and
# runs Debian's aapt once over the app's and the AARs' resources. aapt writes the resource table
# (target/resources.ap_, read by Robolectric) and the AARs' R classes; the app's R.java is committed.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/generated-sources/aapt
mkdir -p target/classes "$out"
res=(-S src/main/res)
packages=()
for aar in target/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        # Debian's aapt 1 rejects these forms that newer tools accept.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$out" -F target/resources.ap_
rm -f "$out/com/zalvatia/wsqlibrary/R.java"

#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the classes of each AAR dependency
# into target/classes (Maven puts no AAR on a class path) and has Debian's aapt make
# com.daltedex.walkietalkie.R plus the linked resources that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/aar-res
# AARs whose classes read their own R: their res/ is linked and their R generated
WITH_RES="recyclerview-v7 library-1.4.0 circleimageview play-services-basement"
EXTRA=android.support.design:com.andview.refreshview
RES_ARGS=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    stamp=$T/aar-res/$name.unpacked
    if [ ! -f "$stamp" ] || [ "$aar" -nt "$stamp" ]; then
        rm -rf "$T/aar-res/$name" && mkdir -p "$T/aar-res/$name"
        unzip -q -o "$aar" -d "$T/aar-res/$name"
        [ -f "$T/aar-res/$name/classes.jar" ] && unzip -q -o "$T/aar-res/$name/classes.jar" -d $T/classes
        touch "$stamp"
    fi
    for w in $WITH_RES; do
        case "$name" in "$w"*)
            RES_ARGS+=(-S "$T/aar-res/$name/res")
            pkg=$(grep -o 'package="[^"]*"' "$T/aar-res/$name/AndroidManifest.xml" | cut -d'"' -f2)
            EXTRA="$EXTRA:$pkg";;
        esac
    done
done
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$EXTRA"

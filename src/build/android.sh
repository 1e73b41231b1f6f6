#!/usr/bin/env bash
# Build step called by pom.xml (generate-sources): unpacks the AARs that Maven copied to
# target/aar into classes and resources, gathers the app's assets, and runs Debian's aapt to
# make R.java and the resource package target/dorynode.ap_ that Robolectric loads.
set -euo pipefail
base=$1
out=$2
lib=$out/aar-unpacked
assets=$out/assets
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$lib" "$out/generated-sources/aapt"
mkdir -p "$lib" "$out/classes" "$out/test-aar-classes" "$out/generated-sources/aapt" "$assets"

res=()
packages=()
for aar in "$out"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$lib/$name
    unzip -q -o "$aar" -d "$dir"
    # androidx.test comes with Robolectric: its classes go to the test class path only
    classes=$out/classes
    case $name in androidx.test.*) classes=$out/test-aar-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ -d "$dir/res" ] || continue
    # aapt v1 reads neither API 31 resources nor aapt2's shorthand syntax
    rm -rf "$dir"/res/*-v31
    find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e '
        s{<attr name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g;
        s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;
        s{<attr name="(android:[^"]+)" format="[^"]*"}{<attr name="$1"}g;
        s{<dimen name="([^"]+)">([0-9.]+%)</dimen>}{<item type="dimen" format="fraction" name="$1">$2</item>}g;
    ' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec perl -pi -e 's{="\@id/}{="\@+id/}g' {} +
    res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# assets: the committed ones, then the ones made or copied here
cp -r "$base"/src/main/assets/. "$assets"/
cp /etc/ssl/certs/ca-certificates.crt "$assets/cacert.pem"
mkdir -p "$assets/doc/api"
cp /usr/share/doc/nodejs/api/*.html "$assets/doc/api/"
cp -r /usr/share/doc/nodejs/api/assets "$assets/doc/api/"
if [ ! -f "$assets/npm.tar" ]; then
    # npm's registry package, repacked so that its root folder is npm/
    work=$out/npm-pack
    rm -rf "$work" && mkdir -p "$work"
    (cd "$work" && npm pack --silent npm@10.9.2 > /dev/null && tar xzf npm-*.tgz && mv package npm \
        && tar cf "$assets/npm.tar" npm)
    rm -rf "$work"
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    --min-sdk-version 21 --target-sdk-version 30 \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -A "$assets" -I "$framework" --extra-packages "$extra" \
    -J "$out/generated-sources/aapt" -F "$out/dorynode.ap_"

#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin): unpacks the classes of the support library's AARs into
# target/classes (and androidx.test's into target/test-classes), then makes R and the resource apk
# that Robolectric reads with Debian's aapt. Arguments: main AARs, test AARs (':'-separated).
set -euo pipefail
out=target/aar
rm -rf "$out" && mkdir -p "$out" target/classes target/test-classes target/generated-sources/r
unpack() { # $1: AAR list, $2: where its classes go
    local n=0 aar
    for aar in ${1//:/ }; do
        n=$((n + 1))
        unzip -qo "$aar" -d "$out/$2-$n"
        [ -f "$out/$2-$n/classes.jar" ] && unzip -qo "$out/$2-$n/classes.jar" -d "target/$2"
    done
    return 0
}
unpack "$1" classes
unpack "$2" test-classes
res=(-S src/main/res)
for dir in "$out"/classes-*/res; do
    [ -n "$(ls -A "$dir")" ] && res+=(-S "$dir")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -F target/catchvideoshare.ap_

#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies put under
# target/, puts their classes on the class paths and links all resources with Debian's aapt2 into
# target/app-resources.ap_ and the R classes under target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-unpacked $T/res-compiled $T/generated-sources/r
mkdir -p $T/aar-unpacked $T/res-compiled $T/generated-sources/r $T/classes $T/test-classes

unpack() { # folder of AARs, class folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/aar-unpacked/$(basename "$1")/$(basename "$aar" .aar)
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes

links=() packages=()
for dir in $T/aar-unpacked/aars/*; do
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [ -d "$dir/res" ] || continue
    # API 29's framework-res lacks android:lStar, which androidx.core declares.
    grep -rl 'name="android:lStar"' "$dir/res" | xargs -r sed -i '/<attr name="android:lStar"\/>/d' || true
    zip=$T/res-compiled/$(basename "$dir").zip
    aapt2 compile --dir "$dir/res" -o "$zip"
    links+=(-R "$zip")
done
aapt2 compile --dir src/main/res -o $T/res-compiled/app.zip
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay "${links[@]}" -R $T/res-compiled/app.zip -A src/main/assets \
    --java $T/generated-sources/r --extra-packages "$extra" -o $T/app-resources.ap_

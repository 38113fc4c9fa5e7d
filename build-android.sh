#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks every AAR that target/aars.txt lists, puts its classes on the
# class path (target/classes, or target/test-classes for test-scope AARs; the first copy of a class wins),
# and runs Debian's aapt over the app's res/ and the libraries' res/, making R for the app and for each
# library package, and the resource apk that Robolectric finds through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
aars=$target/aars
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt" "$target/test-config/com/android/tools"

res_args=()
packages=()
while read -r line; do
    # "group:artifact:aar:version:scope:/path/file.aar" (Maven may append " -- module …")
    line=${line%% -- *}
    [[ $line == *:aar:* ]] || continue
    file=${line##*:}
    scope=$(echo "$line" | awk -F: '{print $5}')
    name=$(basename "$file" .aar)
    dir=$aars/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$file" -d "$dir"
    fi
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    if [ ! -f "$out/.unpacked-$name" ]; then
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # (unzip cautions, harmlessly, about jars without META-INF)
            [ -f "$jar" ] && unzip -qn "$jar" -x 'META-INF/*' -d "$out" 2>/dev/null
        done
        touch "$out/.unpacked-$name"
    fi
    [ "$scope" = test ] && continue
    # The old support library's resources clash with androidx appcompat's: its packages get R classes only.
    if [ -d "$dir/res" ] && [[ $line != *com.android.support:* ]]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -d "$dir/res" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done < "$target/aars.txt"

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=mitetec.sonostube
EOF

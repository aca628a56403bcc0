#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aars on the class path and compiles the app's
# resources with theirs through Debian's aapt: R classes for the app, alsarex.framework and
# each library, and the resource package that Robolectric loads.
set -euo pipefail
framework=$1
aars=target/aars; out=target/generated-sources/r
mkdir -p target/classes target/test-classes "$out"
res=(-S src/main/res); packages=alsarex.framework
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    case $(basename "$dir") in androidx.test.*) classes=target/test-classes ;; *) classes=target/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ "$classes" = target/classes ] || continue
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name=".."/> in values nor format= on android: attrs
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        res+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="$packages:$package"
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -J "$out" -F target/resources.ap_ "${assets[@]}" --extra-packages "$packages" "${res[@]}"

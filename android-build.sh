#!/usr/bin/env bash
# Does at generate-sources what Maven can't: puts the AARs' classes on the class path, runs
# Debian's aapt for the R classes and the resource apk that Robolectric loads, and builds the
# native stand-in library. Arguments: framework-res.apk, the JDK's home (for jni.h).
set -euo pipefail
cd "$(dirname "$0")"
framework_res=$1
jdk=$2
out=$PWD/target
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aar" "$out/native"

main_aars=$(tr ':' ' ' < "$out/aar-main.txt")
res_args=()
packages=com.meldelix.messaging.notifications:com.meldelix.services.compliance.complianceviewcontroller
for aar in $(tr ':' ' ' < "$out/aar-test.txt"); do
    dir=$out/aar/$(basename "$aar" .aar)
    classes=$out/classes
    case " $main_aars " in *" $aar "*) ;; *) classes=$out/test-classes;; esac
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        # aapt 10 knows no <id> tag.
        find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework_res" -F "$out/resources.ap_" -J "$out/generated-sources/r" --extra-packages "$packages"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
EOF

gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" stubs/platinmods/platinmods.c -o "$out/native/libplatinmods.so"

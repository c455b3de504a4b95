#!/bin/bash
# Run by Maven (generate-sources). Puts the classes of the AAR dependencies on the class path,
# makes R, the resource package and Robolectric's test_config.properties with Debian's aapt.
set -e
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(); pkgs=()
for f in $T/aar/*.aar; do
    d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d
    case ${d##*/} in monitor|espresso-idling-resource) out=$T/test-classes;; *) out=$T/classes;; esac
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
    if [ -d $d/res ]; then
        # aapt 1 reads neither <id name=".."/> nor the android:lStar attribute
        find $d/res -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
    fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -F $T/res.apk --extra-packages $(IFS=:; echo "${pkgs[*]}")
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$T/res.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.fsecure.ms.windstream
END

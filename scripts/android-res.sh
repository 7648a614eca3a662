#!/usr/bin/env bash
# Does the Android part of the build that Maven can't: unpacks the AARs that maven-dependency-plugin
# copied to target/aars, puts their classes on the class path (target/classes), and makes R for the
# app and every library and the resource package (.ap_) that Robolectric loads, with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes/com/android/tools

# The AARs in the pom's order (consumers first), then those that come in through the tests.
ordered=$(awk '/<dependency>/ && /<type>aar</' pom.xml | sed -E 's#.*<artifactId>([^<]*)</artifactId><version>([^<]*)</version>.*#\1-\2.aar#')
others=$(cd $t/aars && ls *.aar | grep -vxF "$ordered" || true)
res=(-S src/main/res)
pkgs=()
for aar in $ordered $others; do
  d=$t/aar/${aar%.aar}
  unzip -qo $t/aars/$aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    # aapt 1 rejects some newer resource forms: rewrite them in the unpacked copy only.
    find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    find $d/res -name '*.xml' ! -path '*/values*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    res+=(-S $d/res)
    pkgs+=("$(sed -nE 's/.*package="([^"]*)".*/\1/p' $d/AndroidManifest.xml | head -1)")
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=cyb.ungalvazhkkai
PROPS

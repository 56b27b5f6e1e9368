#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class paths (androidx.test's monitor on the test one), and links the
# app's resources with every AAR's with Debian's aapt, which writes R for each package and
# target/resources.ap_. Robolectric finds the manifest and resources through test_config.properties.
set -euo pipefail
t=$PWD/target
framework=$t/framework-res.zip
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
(cd "$t/framework-res" && jar cfM0 "$framework" AndroidManifest.xml resources.arsc)
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/aar-x/$name
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  dest=$t/classes
  [[ $name == monitor-* ]] && dest=$t/test-classes
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$dest" && jar xf "$j" && rm -rf META-INF)
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# What aapt v1 cannot read in the AARs' resources, written in forms it reads.
find "$t/aar-x" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"[^/]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]+" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
find "$t/aar-x" -path '*/res/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
aapt package -f -m --auto-add-overlay --no-crunch --min-sdk-version 26 \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.cyteto.service
PROPS

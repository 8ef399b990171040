#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{compile,runtime,test}, puts their
# classes on the class path, and makes R (one per package) and the resource apk with Debian's aapt (v1).
# Also writes the config through which Robolectric finds the app's manifest and resources.
# Usage: android-resources.sh <target dir> <framework-res.apk> <app's other R packages, ':'-separated> <res dir> <manifest>
set -e
target=$1; framework=$2; pkgs=$3; resdir=$4; manifest=$5
root=$(pwd)
aar=$target/aar; gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
rm -rf "$aar/unpacked"
res=(); assets=()
for scope in compile runtime test; do
  [ -d "$aar/$scope" ] || continue
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  for a in "$aar/$scope"/*.aar; do
    d=$aar/unpacked/$scope/$(basename "$a" .aar)
    mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'
    done
    [ $scope = test ] && continue
    [ -d "$d/assets" ] && assets+=(-A "$d/assets")  # AAR assets go into the apk, as Gradle merges them
    if [ -d "$d/res" ]; then
      # aapt v1 does not know aapt2's <id name="x"/>
      [ -d "$d/res/values" ] && sed -i -E 's#<id name=#<item type="id" name=#g' "$d"/res/values/*.xml
      res+=(-S "$d/res")
    fi
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs="$pkgs:$p"
  done
done
[ -d src/main/assets ] && assets=(-A src/main/assets "${assets[@]}")
aapt package -f -m --auto-add-overlay -M "$manifest" -S "$resdir" "${res[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$pkgs" -J "$gen" -F "$target/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.welvidex.ebooklib\n' \
  "$(realpath "$manifest")" "$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"

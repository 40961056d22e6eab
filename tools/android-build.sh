#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the AAR dependencies' classes where javac and
# surefire see them, runs aapt for R.java and the resources apk, and writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar
res_dirs=()
packages=()
unpack() { # $1 = aar file, $2 = class folder
  local name dir
  name=$(basename "$1" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2" | grep -v "^caution: excluded" || true
    done
    if [ -d "$dir/res" ]; then
      # aapt1 rejects three things that aapt2 writes in AAR resources.
      find "$dir/res" -path '*values*' -name '*.xml' -exec perl -pi -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g' {} +
      find "$dir/res" -path '*values*' -name '*.xml' -exec perl -pi -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g; s/(<attr name="android:[^"]*") format="[^"]*"/$1/g' {} +
      find "$dir/res" -name '*.xml' ! -path '*values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_dirs+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
  fi
}
for aar in $T/aars/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${res_dirs[@]}" --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_
root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_custom_package=com.zalsatix.fieldreporterpro
PROPS

#!/usr/bin/env bash
# Called by pom.xml: unpacks the AARs that Maven copied, puts their classes on the class path and
# links the app's resources with theirs by Debian's aapt into an R.java for each library package
# and the resource APK that Robolectric loads. The app's own R.java is committed, so aapt writes
# none for kz.ralnevan.app.
set -euo pipefail
aars=$1 classes=$2 gen=$3 apk=$4
# Their res folders use <id name=.../>, which aapt v1 can't read; values/ids.xml declares those ids.
skip=" lifecycle-runtime lifecycle-viewmodel savedstate "
mkdir -p "$classes" "$gen"
res=() packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [[ -d $dir/res && $skip != *" $name "* ]]; then res+=(-S "$dir/res"); fi
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --no-crunch --max-res-version 30 --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -J "$gen" --custom-package "${packages[0]}" \
  --extra-packages "$extra" -F "$apk"

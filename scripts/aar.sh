#!/usr/bin/env bash
# Run by the build (mvn generate-sources). Maven puts no AAR on a class path: each AAR that
# maven-dependency-plugin copied to target/aar is unzipped, its classes go to target/classes, and
# aapt packages its resources with the app's into target/app.ap_ (read by Robolectric) and writes
# R classes for the libraries that read their own. The app's R.java stays as committed.
set -e
cd "$(dirname "$0")/../target"
res=() pkgs=()
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes; done
  [ -d "$d/res" ] || continue
  # aapt 1 reads an id only as <item type="id" name="…"/>
  find "$d"/res -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p generated-sources/r
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ -J generated-sources/r \
  -S ../src/main/res "${res[@]}" --custom-package "${pkgs[0]}" --extra-packages "$extra"

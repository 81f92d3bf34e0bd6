#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin copied to target/aar, puts their classes on the class path
# (target/classes, or target/test-classes for test AARs), and runs aapt over the app's
# res/ and each AAR's res/ to make R.java (app and AAR packages) and target/resources.ap_.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
target="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-x"
res_args=(-S "$base/src/main/res")
pkgs=()
for kind in main test; do
  dir="$target/aar/$kind"
  [ -d "$dir" ] || continue
  for aar in "$dir"/*.aar; do
    name=$(basename "$aar" .aar)
    x="$target/aar-x/$name"
    rm -rf "$x"; mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    out="$target/classes"; [ "$kind" = test ] && out="$target/test-classes"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -q -o "$j" -d "$out" -x 'META-INF/*' || [ $? = 11 ]   # 11: nothing under META-INF
    done
    if [ "$kind" = main ]; then
      [ -d "$x/res" ] && res_args+=(-S "$x/res")
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$fw" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"

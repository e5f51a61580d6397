#!/usr/bin/env bash
# Called by pom.xml: unpacks the AARs that Maven copied, puts their classes into target/classes
# and links every resource with aapt into the libraries' R classes and the resource APK
# (target/app.ap_) that Robolectric loads. ru.alrevel.app.R is committed and not generated.
set -euo pipefail
target=$1 capacitor=$2
rm -rf "$target/aar-unpacked" "$target/generated-sources/aapt"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/generated-sources/aapt"
res=() packages=()
for aar in "$target"/aar/*.aar; do
  dir="$target/aar-unpacked/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then (cd "$target/classes" && jar xf "$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then
    # aapt 1 does not know the <id name="x"/> tag.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$capacitor/res" "${res[@]}" -A src/main/assets -A "$capacitor/assets" \
  -I "$target/aapt/android-all.jar" -F "$target/app.ap_" -J "$target/generated-sources/aapt" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"

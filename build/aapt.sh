#!/usr/bin/env bash
# Makes com.evsanex.R (and each library's R) and the resource table Robolectric loads.
# Arguments: project dir, unzipped AARs dir, R sources dir, resource table to write.
set -eu
base=$1 aar=$2 gen=$3 out=$4
res=() pkgs=()
for d in "$aar"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ] && [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=; [ -d "$base/src/main/assets" ] && assets="$base/src/main/assets"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" ${assets:+-A "$assets"} \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out" --extra-packages "$extra"

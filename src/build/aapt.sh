#!/bin/bash
# Compiles the app's resources plus every unpacked AAR's resources with aapt (v1, Debian package
# "aapt"), writing R.java for the app package and for each library package (--extra-packages),
# and a resource APK that Robolectric loads in its binary resource mode.
#
# usage: aapt.sh AAR_DIR GEN_DIR APK_OUT MANIFEST APP_RES FRAMEWORK_APK [NAME...]
#   AAR_DIR    one unpacked AAR per sub-folder NAME (res/, R.txt, AndroidManifest.xml)
#   NAME...    AARs in resource precedence order after the app's res (first wins); unpacked
#              AARs not named follow, in name order
set -euo pipefail
aar_dir=$1 gen_dir=$2 apk_out=$3 manifest=$4 app_res=$5 framework=$6
shift 6

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "missing $framework: apt-get install android-framework-res" >&2; exit 1; }

ordered=()
for name in "$@"; do
  [ -d "$aar_dir/$name" ] || { echo "aapt.sh: no unpacked AAR $aar_dir/$name" >&2; exit 1; }
  ordered+=("$name")
done
for dir in "$aar_dir"/*/; do
  name=$(basename "$dir")
  [[ " ${ordered[*]} " == *" $name "* ]] || ordered+=("$name")
done

res_args=(-S "$app_res")
packages=()
for name in "${ordered[@]}"; do
  dir=$aar_dir/$name
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  # a library whose R.txt lists resources reads its own R class at run time
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=$(dirname "$app_res")/assets
[ -d "$assets" ] || assets=""

rm -rf "$gen_dir"
mkdir -p "$gen_dir" "$(dirname "$apk_out")"
rm -f "$apk_out"
echo "aapt: ${#ordered[@]} AARs; R also for: $extra"
aapt package -f -m --auto-add-overlay \
  -M "$manifest" \
  -I "$framework" \
  "${res_args[@]}" \
  -J "$gen_dir" \
  ${assets:+-A "$assets"} \
  ${extra:+--extra-packages "$extra"} \
  -F "$apk_out"
# the app keeps its own com.brirelor.Manifest (src/main/java); aapt writes one for declared permissions
rm -f "$gen_dir/com/brirelor/Manifest.java"
# An installed APK carries classes.dex, whose entry time the app shows as its build time
# (VersionHelp); here the classes run on the JVM, so the entry is an empty stand-in stamped now.
stamp=$(mktemp -d)
touch "$stamp/classes.dex"
apk_abs=$(cd "$(dirname "$apk_out")" && pwd)/$(basename "$apk_out")
jar -u -M -f "$apk_abs" -C "$stamp" classes.dex
rm -rf "$stamp"

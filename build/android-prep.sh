#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied the
# AARs to <target>/aar/main (compile/runtime scope) and <target>/aar/test (test scope).
#  1. unzips each AAR; its classes.jar and libs/*.jar go into target/classes (test AARs: target/test-classes)
#  2. runs Debian's aapt over the app res + every AAR res/: writes R.java for the app and for each
#     library package whose bytecode reads its own R, and the binary resource apk Robolectric loads.
#  3. writes target/test-classes/com/android/tools/test_config.properties, which points Robolectric
#     at that apk (Robolectric's "build system API", as Gradle's unitTests.includeAndroidResources did)
# Args (from the pom): target-dir manifest res-dir assets-dir (the manifest's <uses-sdk> gives the SDK levels)
# Needs: aapt, android-framework-res, unzip.
set -eu
target=$1 manifest=$2 res=$3 assets=$4
framework=/usr/share/android-framework-res/framework-res.apk
apk=$target/android/resources.ap_
gen=$target/generated-sources/aapt
work=$target/aar/exploded

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

# 1. explode AARs, put their code on the class path
explode() { # $1 = dir of .aar files, $2 = classes dir
  mkdir -p "$2"
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d=$work/$(basename "$1")/$(basename "$a" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
}
explode "$target/aar/main" "$target/classes"
explode "$target/aar/test" "$target/test-classes"

# 2. aapt: app res first (wins), library res as overlays
res_args=(-S "$res")
pkgs=()
for d in "$work"/main/*/; do
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res_args+=(-S "$d/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  # a library needs its own R class only if its bytecode references <pkg>/R$...
  if [ -f "$d/classes.jar" ] && [ "$(unzip -p "$d/classes.jar" | grep -ac "${pkg//.//}/R\\$")" != 0 ]; then
    pkgs+=("$pkg")
  fi
done
extra_args=(); if [ ${#pkgs[@]} -gt 0 ]; then extra_args=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)"); fi
asset_args=(); if [ -d "$assets" ]; then asset_args=(-A "$assets"); fi

rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$apk")"
set -x
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$manifest" "${res_args[@]}" "${asset_args[@]}" -I "$framework" \
  -J "$gen" "${extra_args[@]}" -F "$apk"
set +x
# the app's own R stays constant (as Gradle made it) so `case R.id.x:` compiles; library R stay non-final
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
sed -i 's/public static int /public static final int /' "$gen/${app_pkg//.//}/R.java"

# 3. Robolectric 4.18 reads android_resource_apk, android_merged_manifest, android_custom_package
cfg=$target/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$cfg")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$manifest" "$apk" "$app_pkg" > "$cfg"

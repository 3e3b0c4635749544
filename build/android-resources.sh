#!/usr/bin/env bash
# Android side of the Maven build (called by the pom in generate-sources):
#  1. unpacks each AAR that maven-dependency-plugin copied to target/aars: its classes into
#     target/classes (where the Kotlin compiler and the tests see them), its res/ and manifest beside;
#  2. links the app's and the AARs' resources with aapt into target/resources.ap_ and generates the
#     libraries' R classes (the app's own R.java is committed; its ids are checked against aapt's);
#  3. writes Robolectric's test config, so that tests run on the app's manifest and resources.
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aars="$target/aars"
unpacked="$target/aar-unpacked"
gen="$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$unpacked/$name"
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # classes, and the Kotlin module files that index their top-level functions
      [ -f "$jar" ] || continue
      unzip -qq -o "$jar" -d "$target/classes"
    done
    # aapt (v1) reads <item type="id"> where newer AARs write <id>, and links against a framework
    # (Debian's, API 29) that has no android:lStar
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( ?/>|></id>)#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar" ?/>##g; s#<item name="android:lStar">[^<]*</item>##g' {} +
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

stamp="$target/resources.ap_"
newest=$(find "$root/src/main/res" "$root/src/main/AndroidManifest.xml" "$aars" -newer "$stamp" -print -quit 2>/dev/null || echo changed)
if [ ! -f "$stamp" ] || [ -n "$newest" ]; then
  rm -rf "$gen" && mkdir -p "$gen"
  extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com\.example$' | paste -sd: -)
  aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$extra" -F "$stamp"
  # The committed R.java is the app's R: each of its ids must be the one aapt gave.
  generated="$gen/com/example/R.java"
  grep -o '[a-zA-Z0-9_]*=0x7f[0-9a-f]*' "$root/src/main/java/com/example/R.java" | while read -r entry; do
    grep -q "int ${entry%%=*}=${entry#*=};" "$generated" || { echo "R.java id differs from aapt: $entry" >&2; exit 1; }
  done
  rm "$generated"
fi

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$stamp
android_custom_package=com.example
EOF

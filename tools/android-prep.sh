#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin).
#  1. unpacks classes.jar of every AAR copied by maven-dependency-plugin into
#     target/classes (compile-scope AARs) or target/test-classes (test-scope AARs)
#  2. runs Debian's aapt once: R.java (app + every AAR package) and the binary
#     resource apk that Robolectric loads through test_config.properties
set -euo pipefail
TARGET=$1 MANIFEST=$2 RES=$3 APK=$4
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

bash "$(dirname "$0")/ensure-aapt.sh"

# unzip is ~10x faster than one JVM per `jar xf`; jar (JDK) is the fallback
x() { local zip=$1 dest=$2; shift 2
  if command -v unzip >/dev/null; then unzip -q -o "$zip" "$@" -d "$dest"
  else (cd "$dest" && jar xf "$zip" "$@"); fi; }

GEN="$TARGET/generated-sources/aapt"
EXPLODED="$TARGET/aar/exploded"
rm -rf "$GEN" "$EXPLODED"
mkdir -p "$GEN" "$EXPLODED" "$TARGET/classes" "$TARGET/test-classes"

res_args=(-S "$RES")
extra_pkgs=()
for scope in main test; do
  [ -d "$TARGET/aar/$scope" ] || continue
  case $scope in main) out="$TARGET/classes";; test) out="$TARGET/test-classes";; esac
  for aar in "$TARGET/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$EXPLODED/$name"
    mkdir -p "$dir"
    x "$aar" "$dir"
    [ -f "$dir/classes.jar" ] && x "$dir/classes.jar" "$out"
    for lib in "$dir"/libs/*.jar; do
      [ -e "$lib" ] && x "$lib" "$out"
    done
    rm -rf "$out/META-INF/MANIFEST.MF"
    if [ "$scope" = main ]; then
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
      fi
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && extra_pkgs+=("$pkg")
    fi
  done
done

extra=$(IFS=:; echo "${extra_pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  ${extra:+--extra-packages "$extra"} \
  -F "$APK"

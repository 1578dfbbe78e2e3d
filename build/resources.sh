#!/usr/bin/env bash
# Part of the build (pom.xml, generate-sources): unpacks the AARs (classes into target/classes, res/ for aapt),
# runs Debian's aapt once for every R class and the resource .ap_ that Robolectric loads, writes Robolectric's
# test_config.properties, and builds the native stand-ins of stubs/native with gcc.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "aapt and android-framework-res are needed: apt-get install -y aapt android-framework-res" >&2; exit 1
fi
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/native" "$target/test-classes/com/android/tools"

# packages whose R the code uses (besides the manifest's own)
pkgs="com.isq.view:com.lorrazo.sq_life:com.lorrazo.sq_events:com.lorrazo.sq_find:com.lorrazo.sq_common:com.lorrazo.wisq_account:com.lorrazo.sq_daren:com.lorrazo.maps:com.lorrazo.sq_products:com.aliyun.vodplayer.demo:com.lorrazo.sq_message:com.lorrazo.account:com.lorrazo.weixun:com.lorrazo.common:com.lorrazo.wisq_door:com.lorrazo.ylphone:io.agora.vediocall"
resargs=()
IFS=: read -ra aars < "$target/aars.txt" || true
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  # the group's last part too: android.arch.core:runtime and android.arch.lifecycle:runtime share a file name
  name=$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$aar")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar" -x 'META-INF/*' || [ $? -eq 11 ])
    done
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resargs+=(-S "$dir/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done

# test-only AARs (androidx.test that Robolectric loads): classes onto the test class path
IFS=: read -ra taars < "$target/aars-test.txt" || true
for aar in "${taars[@]}"; do
  case ":$(cat "$target/aars.txt"):" in *":$aar:"*) continue;; esac
  dir="$target/aar-test/$(basename "$aar" .aar)"
  [ -f "$dir/.done" ] && continue
  mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
  (cd "$target/test-classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*' || [ $? -eq 11 ])
  touch "$dir/.done"
done

mkdir -p "$base/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
  -A "$base/src/main/assets" -I "$FRAMEWORK" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$pkgs"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
PROPS

JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for c in "$base"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  lib="$target/native/lib$(basename "$c" .c).so"
  [ "$lib" -nt "$c" ] || gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$lib" "$c"
done

#!/usr/bin/env bash
# Builds the app's resource table and R classes with Debian's aapt, from the app's res and
# every unpacked AAR's res, and tells Robolectric where the manifest and table are.
# Usage: aapt.sh AARS_DIR R_DIR RESOURCE_APK TEST_CONFIG_DIR
set -euo pipefail
aars=$1 r_dir=$2 apk=$3 config_dir=$4
main=$(cd "$(dirname "$0")/../src/main" && pwd)

res=() packages=()
for lib in "$aars"/*/; do
  if [ -d "$lib/res" ]; then res+=(-S "$lib/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

mkdir -p "$r_dir" "$(dirname "$apk")"
aapt package -f -m --auto-add-overlay -J "$r_dir" \
  -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "$apk"

mkdir -p "$config_dir/com/android/tools"
cat > "$config_dir/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.calvilio
PROPS

#!/usr/bin/env bash
# Stands in for the Android build's AAR and resource steps: puts each AAR's classes on the class
# path, links the app's resources with the libraries' ones through Debian's aapt (making R), and
# tells Robolectric where the manifest and the resources apk are.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-aar-classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

packages=()
resdirs=()
# The support libraries go first so that androidx core's copies of the classes they share win.
for aar in $(find "$target/aars" -name '*.aar' | sort | awk '/com\/android\/support/{print; next} {rest = rest $0 "\n"} END {printf "%s", rest}'); do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  dest=$target/classes
  case "$aar" in */androidx/test/*) dest=$target/test-aar-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ "$dest" = "$target/classes" ]; then
    # The support libraries' resources are androidx's again under the same names, which clash;
    # only RecyclerView's and CardView's have no androidx twin here.
    case "$aar" in
      */com/android/support/recyclerview-v7/*|*/com/android/support/cardview-v7/*) resdirs+=(-S "$dir/res") ;;
      */com/android/support/*) ;;
      *) resdirs+=(-S "$dir/res") ;;
    esac
    [ "$pkg" != androidx.core ] && packages+=("$pkg")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=co.com.jaltevio
PROPS

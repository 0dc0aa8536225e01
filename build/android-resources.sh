#!/usr/bin/env bash
# Run by Maven (generate-sources). Puts the classes of each AAR on the class paths (test-only AARs
# on the test one), makes R.java for the app and for every AAR package with Debian's aapt, and the
# resource package that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
U=$T/aar-unpacked
mkdir -p "$U" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res=(); pkgs=()
for aar in "$T"/aars/main/*/*.aar "$T"/aars/test/*/*.aar; do
  name=$(basename "$aar" .aar)
  d=$U/$name
  case "$aar" in
    */aars/test/*) [ -d "$d" ] && continue; out=$T/test-classes ;;
    *) out=$T/classes ;;
  esac
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  [ "$out" = "$T/classes" ] || continue
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt v1 reads <id name="x"/> in values only as <item type="id" name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

# android:lStar (API 31) is beyond Debian's framework-res (API 29): a package "android" holding just
# that attribute, with the id it has in android-all 15, is given to aapt beside it.
L=$T/lstar
mkdir -p "$L/res/values"
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > "$L/AndroidManifest.xml"
printf '<resources>\n<attr name="lStar" format="float"/>\n<public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n' > "$L/res/values/lstar.xml"
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -I "$FW" -F "$L/lstar.apk"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" \
  -A "$B/src/main/assets" -I "$FW" -I "$L/lstar.apk" -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1 || { grep -v 'entryCount' "$T/aapt.log" >&2; exit 1; }

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$B/src/main/assets
android_custom_package=com.rendara.proactivanet.androidagent
PROPS

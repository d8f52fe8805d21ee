#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied to target/aars/{main,test}/ into what
# kotlinc/javac/Robolectric need, using Debian's aapt (apt-get install aapt android-framework-res):
#   * each AAR's classes.jar (+ libs/*.jar) extracted into target/classes (main) or target/test-classes (test)
#   * app + library resources compiled by ONE aapt run into target/android/resources.ap_, with
#     R.java for the app package and every library package (same ids) in target/generated-sources/r
#   * target/test-classes/com/android/tools/test_config.properties pointing Robolectric at them
# Usage: tools/android-res.sh <project basedir> <app package>
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd); APP_PKG=${2:?app package}
T=$BASE/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FW" ] || {
  echo "android-res.sh: needs Debian's aapt and $FW: apt-get update && apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf "$T/android" "$T/generated-sources/r"
mkdir -p "$T/android/libres" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

S_ARGS=(); PKGS=()
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for f in "$T/aars/$scope"/*.aar; do
    [ -f "$f" ] || continue
    name=$(basename "$f" .aar); aar=$T/android/aar/$scope/$name
    mkdir -p "$aar" && unzip -qo "$f" -d "$aar"
    for j in "$aar"/classes.jar "$aar"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
      r=$T/android/libres/$name
      cp -r "$aar/res" "$r"
      # framework-res.apk is API 29: drop resource dirs for API 30+ (values-v31 etc.) ...
      find "$r" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
      # ... and turn android:lStar (API 31) into a library-local attr; the generated
      # R.styleable.*_android_lStar field keeps the name the library code references.
      { grep -rl 'android:lStar' "$r" || true; } | xargs -r sed -i \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#<attr name="android:lStar" />#<attr name="android_lStar" format="float"/>#g' \
        -e 's#android:lStar#android_lStar#g'
      # aapt2-only <id name="x"/> -> aapt1 <item name="x" type="id"/>
      find "$r" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)" */>#<item name="\1" type="id"/>#g' {} +
      S_ARGS+=(-S "$r")
    fi
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && [ -s "$aar/R.txt" ]; then PKGS+=("$pkg"); fi
  done
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${S_ARGS[@]}" \
  $([ -d "$BASE/src/main/assets" ] && echo -A "$BASE/src/main/assets") \
  -I "$FW" \
  -J "$T/generated-sources/r" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$T/android/resources.ap_"

# Java resources sit at the APK's root, as Android's packaging puts them (the Lua runtime's lua/ modules).
[ -d "$BASE/src/main/resources" ] && (cd "$BASE/src/main/resources" && find . -type f | sed 's#^\./##' | xargs aapt add "$T/android/resources.ap_" >/dev/null)

# The first commit's R.java (ids pinned by res/values/public.xml) stays the app's R class.
rm -f "$T/generated-sources/r/${APP_PKG//.//}/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-res.sh: $(( ${#S_ARGS[@]} / 2 )) library res dirs; R classes for $APP_PKG and: ${EXTRA:-none}"

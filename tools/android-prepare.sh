#!/usr/bin/env bash
# Runs inside `mvn` (generate-sources): puts the AARs' classes on the class path and makes R for
# the app and for every AndroidX library with Debian's aapt (framework-res is API 29).
set -euo pipefail
t=target
for scope in main test; do
  [ "$scope" = main ] && classes=$t/classes || classes=$t/test-classes
  mkdir -p "$classes" "$t/aar-x/$scope"
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    x=$t/aar-x/$scope/$(basename "$aar" .aar)
    [ -f "$x/.done" ] && continue
    rm -rf "$x"; mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$classes"
    done
    # Debian's aapt knows neither lStar nor <id> tags in values files.
    if [ -d "$x/res" ]; then
      find "$x/res" -name '*.xml' -exec sed -i -e 's#<attr name="android:lStar"/>##g' \
        -e 's#android:lStar="[^"]*"##g' -e 's#<id name=#<item type="id" name=#g' {} +
    fi
    touch "$x/.done"
  done
done

res_args=()
packages=()
for x in "$t"/aar-x/main/*/; do
  [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] && res_args+=(-S "$x/res")
  p=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -n1 | cut -d'"' -f2)
  [ -n "$p" ] && packages+=("$p")
done
mkdir -p "$t/generated-sources/r"
# Debian's aapt (API 29) doesn't know foregroundServiceType="specialUse"; Robolectric reads the
# manifest itself.
mkdir -p "$t/aapt"
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/aapt/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/app.ap_"

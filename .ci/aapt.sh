#!/bin/sh
# Run by Maven: puts the classes of the AARs it copied to target/aar on the class path, links
# src/main/res with their resources through Debian's aapt into R classes and the apk
# that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -e
T=$PWD/target
res="" pkgs=""
for aar in "$T"/aar/test/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar/x/$n
  mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  out=$T/test-classes; [ -f "$T/aar/main/$n.aar" ] && out=$T/classes
  mkdir -p "$out"; [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  [ "$out" = "$T/classes" ] && [ -d "$d/res" ] || continue
  # aapt1 rejects <id name="x"/> and a format on android: attrs in these AARs' values
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  res="$res -S $d/res"
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
mkdir -p "$T/generated-sources/r" "$T/res"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  --extra-packages "${pkgs#:}" -J "$T/generated-sources/r" -F "$T/res/resources.ap_"

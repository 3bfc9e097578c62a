#!/bin/bash
# Unpacks the AAR dependencies (classes onto the class path, resources into the resource APK) and
# links the app's resources with Debian's aapt2 for Robolectric. The ids in the committed R.java
# files are kept: they are handed to aapt2 as stable ids, and aapt2's own R for those packages is
# dropped so that the committed R.java is the one compiled.
set -e
T=target
rm -rf $T/aar $T/flat $T/generated-sources/r; mkdir -p $T/aar $T/flat $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
pkgs=(); libs=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    aapt2 compile --dir "$d/res" -o "$T/flat/$n.zip"; libs+=(-R "$T/flat/$n.zip")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for a in $T/test-aars/*.aar; do [ -f "$T/aars/$(basename "$a")" ] && continue
  d=$T/aar/test-$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/test-classes
done
committed=$(cd src/main/java && find . -name R.java | sed 's|^\./||')
(cd src/main/java && cat $committed) | awk '
  /static final class [A-Za-z_]+/ { for (i = 1; i <= NF; i++) if ($i == "class") t = $(i + 1) }
  t != "styleable" && /static final int [A-Za-z0-9_]+ *= *[0-9]/ {
    line = $0; sub(/.*static final int /, "", line); split(line, kv, /[ =;]+/)
    name = kv[1]; if (t == "style") gsub(/_/, ".", name)
    v = kv[2]; if (v !~ /^0x/) v = sprintf("0x%08x", v)
    print "com.cyvobex.download:" t "/" name " = " v }' | sort -u > $T/stable-ids.txt
aapt2 compile --dir src/main/res -o $T/flat/app.zip
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt2 link -o $T/resources.ap_ "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  "${libs[@]}" $T/flat/app.zip --auto-add-overlay --java $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --stable-ids $T/stable-ids.txt
for f in $committed; do rm -f "$T/generated-sources/r/$f"; done
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cyvobex.download
P

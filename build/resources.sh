#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files and puts them to use: their classes go to
# target/classes, and Debian's aapt
# links the app's res with theirs into target/resources.ap_ (read by Robolectric) and writes the R
# classes of the libraries. The app's own R is src/main/java/.../R.java, pinned by res/values/public.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/generated-sources/r
rm -rf $t/generated-sources/r/*
rm -rf $t/aar && mkdir -p $t/aar
for f in $t/aar-files/*.aar; do
  unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$t/aar/$(basename "$f" .aar)" 2>/dev/null || true
done
args=()
packages=()
for d in $t/aar/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes; fi
  done
  if [ -d "$d"res ]; then
    # aapt 10 wants <item type="id"> where newer values files write <id name="x"/>
    find "$d"res -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    args+=(-S "${d}res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
rm -f $t/generated-sources/r/com/melrevio/mac30driver/R.java

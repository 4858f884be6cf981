#!/bin/sh
# Called by pom.xml in generate-sources, after maven-dependency-plugin listed the AARs:
# explode them, put their classes on the class path, run aapt, write test_config.properties.
# usage: sh aar-build.sh <project.build.directory> <java.home>
set -eu
cd "$(dirname "$0")"
T=$1
JAR=$2/bin/jar

# x <zip> <dir>: extract (unzip is much faster than one JVM per archive; jar is the fallback)
x() {
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$JAR" xf "$1"); fi
}

# unpack <file listing .aar paths, ':'-separated> <dir their classes go to> [res]
unpack() {
  [ -f "$1" ] || return 0
  mkdir -p "$2"
  for f in $(tr ':' ' ' < "$1"); do
    d=$T/aar/$(basename "$f" .aar)
    rm -rf "$d" && mkdir -p "$d"
    x "$f" "$d"
    # Debian's framework-res (API 29) has no android:lStar (API 31): declare it in the app's namespace instead;
    # its R field keeps the name ColorStateListItem_android_lStar that core's code reads
    if [ -f "$d/res/values/values.xml" ]; then sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' "$d/res/values/values.xml"; fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then x "$j" "$2"; fi
    done
    [ "${3:-}" = res ] || continue
    if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
    [ -s "$d/R.txt" ] || continue  # no symbols: its code uses no R class of its own
    PKGS="$PKGS:$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  done
}

RES=; PKGS=
unpack "$T/aars.txt" "$T/classes" res        # compile-scope AARs: main class path + aapt
unpack "$T/test-aars.txt" "$T/test-classes"  # AARs only tests use (androidx.test:monitor, ...)

ASSETS=; if [ -d src/main/assets ]; then ASSETS="-A src/main/assets"; fi  # Robolectric reads assets from the .ap_
mkdir -p "$T/generated-sources/r"
# R.java for the app package (its R lives in com.example.pdfmaker; the manifest package is the application id) and for every library package; resources.ap_ for Robolectric
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $RES $ASSETS \
  --custom-package com.example.pdfmaker --extra-packages "${PKGS#:}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.pdfmaker
PROPS

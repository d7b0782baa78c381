#!/bin/bash
# Explodes the AARs copied by maven-dependency-plugin, puts their classes where javac/surefire
# see them, and compiles all resources (app + AARs) with Debian's aapt (v1) in one go.
# usage: aar-aapt.sh <basedir> <build-dir>
set -euo pipefail
B=$1; T=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKGS="org.jaltavia.quickstart org.jaltavia.scenes org.jaltavia.others org.jaltavia.commonfeatures org.jaltavia.advancedaudioprocessing org.jaltavia.advancedstreaming org.jaltavia.advancedvideoprocessing"
mkdir -p "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r"

explode() { # <aar file> <classes dest>; echoes the exploded dir
  local d=${1%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$2"; done
  echo "$d"
}

S_ARGS=(-S "$B/src/main/res")
PKGS=($APP_PKGS)
for a in "$T"/aars/*.aar; do
  d=$(explode "$a" "$T/classes")
  [ -d "$d/res" ] && S_ARGS+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
# test-scoped AARs only (e.g. androidx.test:monitor from Robolectric): classes for surefire only
for a in "$T"/test-aars/*.aar; do
  [ -f "$a" ] && [ ! -f "$T/aars/$(basename "$a")" ] && explode "$a" "$T/test-aar-classes" >/dev/null
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
set -x
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" "${S_ARGS[@]}" -A "$B/src/main/assets" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$EXTRA" ${AAPT_EXTRA:-}

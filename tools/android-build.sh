#!/usr/bin/env bash
# Android build steps Maven has no plugin for; run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied every AAR into target/aars/{main,test}/.
#   1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (app deps) or target/test-classes
#      (test-only deps), so they are on Kotlin's and Surefire's class paths with no system scope.
#   2. aapt (Debian) links src/main/res + every AAR's res/ against framework-res.apk into
#      target/resources.ap_ (read by Robolectric through test_config.properties) and writes R.java
#      for the app package and for every library package (AARs ship no R classes).
#   3. javac compiles the R classes into target/classes, before kotlinc runs.
#   The manifest given to aapt (and to Robolectric) is target/test-manifest/AndroidManifest.xml:
#   the app manifest plus the <activity> entries of test-only AARs (ui-test-manifest's
#   ComponentActivity, needed by createComposeRule(); androidx.test core's invoker activities).
# Usage: android-build.sh <target dir> <java.home> <framework-res.apk>
set -euo pipefail
T=$1
JAVA_HOME_DIR=$2
FRAMEWORK=$3
BASE=$(cd "$(dirname "$0")/.." && pwd)
MANIFEST=$BASE/src/main/AndroidManifest.xml

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-build.sh: '$tool' not found: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-build.sh: $FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# --- 1. AAR classes onto the class paths -------------------------------------------------------
unpack() {  # <aars dir> <classes dest>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"
    mkdir -p "$d"
    unzip -qqo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qqo "$j" -d "$2"; fi
    done
  done
  return 0
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"

# --- 2. resources ------------------------------------------------------------------------------
GEN=$T/generated-sources/r
RES_WORK=$T/aar-res
rm -rf "$GEN" "$RES_WORK"
mkdir -p "$GEN" "$RES_WORK"
S_ARGS=(-S "$BASE/src/main/res")
PACKAGES=()
for d in "$T"/aars/main/*/ "$T"/aars/test/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  # an AAR needs an R class if it declares resources (non-empty R.txt)
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then PACKAGES+=("$pkg"); fi
  if [ -d "$d/res" ]; then
    name=$(basename "$d")
    cp -r "$d/res" "$RES_WORK/$name"   # a copy, so it can be patched for old aapt
    S_ARGS+=(-S "$RES_WORK/$name")
  fi
done
# Patch what aapt2-era AAR resources use and aapt 1 (Debian, Android 10) does not take:
#  - android:lStar (API 31) is unknown to the API 29 framework-res.apk that Debian ships;
#  - <id name="x"/> is aapt2 shorthand for <item name="x" type="id"/>.
{ grep -rl 'android:lStar' "$RES_WORK" || true; } | xargs -r sed -i '/android:lStar/d'
{ grep -rlE '<id name=' "$RES_WORK" || true; } \
  | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g; s#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item name="\1" type="id"/>#g'

EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd: -)
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")

# --- 2a. manifest for Robolectric: compiled into resources.ap_ (which Robolectric reads for the
#     package, activities and application) and named by android_merged_manifest ------------------
# Not a full manifest merge: library <provider>/<service>/<receiver> entries (androidx.startup's
# InitializationProvider, WorkManager's services) are left out on purpose, so tests set up
# WorkManager themselves with WorkManagerTestInitHelper.
mkdir -p "$T/test-manifest"
: > "$T/test-manifest/extra.xml"
for m in "$T"/aars/test/*/AndroidManifest.xml; do
  [ -f "$m" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -n1)
  awk -v pkg="$pkg" '
    /<activity([[:space:]>]|$)/ && !on { on = 1; open = 1 }
    on { gsub(/android:name="\./, "android:name=\"" pkg "."); print }
    on && open && />/ { open = 0; if ($0 ~ /\/>[[:space:]]*$/) { on = 0; next } }
    on && /<\/activity>/ { on = 0 }
  ' "$m" >> "$T/test-manifest/extra.xml"
done
awk -v extra="$T/test-manifest/extra.xml" '
  index($0, "</application>") { while ((getline line < extra) > 0) print line }
  { print }
' "$MANIFEST" \
  | sed 's/ android:foregroundServiceType="systemExempted"//' > "$T/test-manifest/AndroidManifest.xml"
# (systemExempted is an API 34 flag; the API 29 framework-res.apk that aapt links against lacks it,
#  so only aapt's copy of the manifest drops the attribute.)

aapt package -f -m --auto-add-overlay \
  -M "$T/test-manifest/AndroidManifest.xml" "${S_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$T/resources.ap_"

# --- 3. R classes -------------------------------------------------------------------------------
find "$GEN" -name R.java > "$T/r-sources.txt"
"$JAVA_HOME_DIR/bin/javac" -nowarn -encoding UTF-8 --release 17 -d "$T/classes" @"$T/r-sources.txt"
echo "android-build.sh: $(wc -l < "$T/r-sources.txt") R classes, resources.ap_ $(stat -c %s "$T/resources.ap_") bytes"


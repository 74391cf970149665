#!/usr/bin/env bash
# Helper run by exec-maven-plugin in generate-sources.
# usage: aar-prep.sh <basedir> <builddir> <app-package>
# 0. explodes target/aar-files/*.aar (from dependency:copy-dependencies) into target/aar/<artifactId>/
#    (and target/aar-files-test/*.aar into target/aar-test/<artifactId>/);
# 1. unzips classes.jar (+ libs/*.jar) of every compile/runtime AAR into target/classes,
#    and of test-only AARs (in aar-test, not in aar) into target/test-classes;
# 2. rewrites aapt2-only syntax in the AARs' res/, then runs Debian's aapt over src/main/res + every AAR's
#    res/, writing R.java for the app package and for the manifest package of every AAR that has
#    resources, and a compiled resource apk (target/resources.ap_) for Robolectric;
# 3. writes com/android/tools/test_config.properties for Robolectric (binary resources).
set -euo pipefail
B=$1; T=$2; APP_PKG=$3
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_JAR:-/usr/share/android-framework-res/framework-res.apk}
AAR=$T/aar; AART=$T/aar-test
CLS=$T/classes; TCLS=$T/test-classes; GEN=$T/generated-sources/r
mkdir -p "$CLS" "$TCLS" "$GEN"

# explode target/aar-files/X.aar -> target/aar/X/ (and the test set -> target/aar-test/X/)
explode() { # <dir of .aar files> <dest>
  rm -rf "$2"; mkdir -p "$2"
  local f
  for f in "$1"/*.aar; do [ -f "$f" ] && unzip -qo "$f" -d "$2/$(basename "$f" .aar)"; done
  return 0
}
explode "$T/aar-files" "$AAR"
# androidx.media 1.2.1 styles inherit TextAppearance.Compat.Notification.*, which core 1.6.0 no longer has;
# they serve only media notifications, which the app does not build
rm -rf "$AAR/media/res"
[ -d "$T/aar-files-test" ] && explode "$T/aar-files-test" "$AART"

unzip_jars() { # <aar dir> <dest>
  local d=$1 dest=$2 j
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest"
  done
  rm -rf "$dest/META-INF/MANIFEST.MF" "$dest/module-info.class" "$dest/META-INF/versions"
  return 0
}

# aapt2-only syntax in AAR values that aapt 1 rejects:
#  <id name="x"/>                              -> <item type="id" name="x"/>   ("Found tag id where item is expected")
#  <attr format="float" name="android:alpha"/>  -> <attr name="android:alpha"/> ("Attribute android:alpha has already been defined")
#  <dimen name="x">30%</dimen>                  -> <item name="x" type="dimen" format="fraction">30%</item> ("Fraction types not allowed"; material >= 1.6)
fix_res() { # <res dir>
  # framework-res here is API 29: qualifiers -v30 and up may name attrs/colors it lacks
  # (material >= 1.6: values-v31 uses @android:color/system_neutral1_1000); drop those folders
  find "$1" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
    s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;
    s{<dimen\s+name="([^"]+)">\s*([-\d.]+%p?)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;'
  # aapt2 resolves forward references to ids declared later with @+id; aapt 1 does not
  # ("No resource found that matches the given name (at 'checkedButton' with value '@id/...')")
  find "$1" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
}

res_args=(-S "$B/src/main/res")
pkgs=()
for d in "$AAR"/*/; do
  d=${d%/}
  unzip_jars "$d" "$CLS"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then fix_res "$d/res"; res_args+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # an R class only for AARs that have resources (R.txt non-empty): fewer R.java for javac
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && [ -s "$d/R.txt" ] && pkgs+=("$p")
  fi
done
if [ -d "$AART" ]; then
  for d in "$AART"/*/; do
    d=${d%/}
    [ -d "$AAR/$(basename "$d")" ] || unzip_jars "$d" "$TCLS"
  done
fi
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
asset_args=()
[ -d "$B/src/main/assets" ] && asset_args=(-A "$B/src/main/assets")

rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$extra" \
  -F "$T/resources.ap_"

mkdir -p "$TCLS/com/android/tools"
{
  echo "android_resource_apk=$T/resources.ap_"
  echo "android_merged_manifest=$B/src/main/AndroidManifest.xml"
  [ -d "$B/src/main/assets" ] && echo "android_merged_assets=$B/src/main/assets"
  echo "android_custom_package=$APP_PKG"
} > "$TCLS/com/android/tools/test_config.properties"
echo "aar-prep: ${#pkgs[@]} AAR packages, $(find "$GEN" -name R.java | wc -l) R.java files"

#!/usr/bin/env bash
# Makes the AARs that maven-dependency-plugin copied to target/aars (and target/test-aars) usable by plain Maven:
#  - unpacks each .aar (Maven's archivers know no "aar" type)
#  - classes.jar (+ libs/*.jar) of main AARs  -> target/classes       (on the compile and test class paths)
#  - classes.jar of test AARs (androidx.test) -> target/test-classes  (on the test class path)
#  - links app res + every AAR's res with aapt against the API 29 framework-res.apk:
#        target/generated-sources/r/**/R.java  (app package + every library package)
#        target/android/resources.ap_          (binary resources Robolectric loads)
#  - writes target/test-classes/com/android/tools/test_config.properties (how Robolectric finds them)
# Usage: android-res.sh <project basedir>      Needs: aapt, android-framework-res, unzip.
set -euo pipefail
BASEDIR="${1:?basedir}"
T="$BASEDIR/target"
AARS="$T/aars"; TEST_AARS="$T/test-aars"
FRAMEWORK="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
RES="$BASEDIR/src/main/res"; ASSETS="$BASEDIR/src/main/assets"
GEN="$T/generated-sources/r"; OUT="$T/android"
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install -y unzip" >&2; exit 1; }

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$OUT"
rm -rf "$GEN"; mkdir -p "$GEN"

pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }   # package="..." of a manifest
unjar() { (cd "$2" && unzip -qo "$1"); }  # jar -> class dir (with META-INF: Kotlin reads top-level functions through *.kotlin_module)

# AAR res were merged for aapt2; drop res/*-v30+ dirs and rewrite the aapt2-only forms that aapt (v1) rejects:
#   <id name="x"/>                                  -> <item type="id" name="x"/>
#   <attr format="float" name="android:alpha"/>     -> <attr name="android:alpha"/>  (can't redefine android attrs)
#   <dimen name="x">30%</dimen>                     -> <item name="x" type="dimen" format="fraction">30%</item>
#   "@id/x" in layouts etc. (forward reference)     -> "@+id/x"
aapt1_compat() {
  [ -d "$1/res" ] || return 0
  # framework-res.apk is API 29: drop dirs qualified for newer APIs (they name android resources it lacks);
  # at run time the unqualified/older variants are used instead.
  find "$1/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' \
    -exec rm -rf {} +
  find "$1/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:\([^"]*\)"#<attr name="android:\1"#g' \
    -e 's#<attr name="android:\([^"]*\)" format="[^"]*"#<attr name="android:\1"#g' \
    -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%p\{0,1\}\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
  find "$1/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

explode() { # <dir with .aar files> <where the classes go>
  local f d j
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    d="${f%.aar}"
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; aapt1_compat "$d"
    fi
    if [ -f "$d/classes.jar" ]; then unjar "$d/classes.jar" "$2"; fi
    for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unjar "$j" "$2"; fi; done
  done
}
explode "$AARS" "$T/classes"
if [ -d "$TEST_AARS" ]; then explode "$TEST_AARS" "$T/test-classes"; fi

# -S order = precedence (first wins): app, then material, then the other AARs alphabetically.
APP_PKG="$(pkg_of "$MANIFEST")"
RES_ARGS=(-S "$RES")
EXTRA=()
for d in $(ls -d "$AARS"/*/ | sed 's:/$::' | awk '{print (($0 ~ /com[.]google[.]android[.]material/)?0:1) "\t" $0}' | sort | cut -f2); do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p="$(pkg_of "$d/AndroidManifest.xml")"
    if [ -n "$p" ] && [ "$p" != "$APP_PKG" ]; then EXTRA+=("$p"); fi
  fi
done
EXTRA_PKGS="$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd: -)"
ASSET_ARGS=(); if [ -d "$ASSETS" ]; then ASSET_ARGS=(-A "$ASSETS"); fi

aapt package -f --auto-add-overlay \
  -M "$MANIFEST" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK" \
  -m -J "$GEN" --extra-packages "$EXTRA_PKGS" \
  -F "$OUT/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-res: linked $(( ${#RES_ARGS[@]} / 2 )) res dirs; R.java for $APP_PKG + ${#EXTRA[@]} library packages"

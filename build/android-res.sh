#!/usr/bin/env bash
# Unpacks the AARs, puts their classes in target/classes, links all res/ in one aapt v1
# run, writes R classes and Robolectric's test_config.properties.
# usage: android-res.sh <basedir> <aar-list-file> <app-package> [<build-dir>]
set -euo pipefail

BASEDIR=$1
AAR_LIST=$2
APP_PKG=$3
T=${4:-$BASEDIR/target}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MIN_SDK=${MIN_SDK:-21}
TARGET_SDK=${TARGET_SDK:-29}

command -v aapt >/dev/null || { echo "android-res: aapt not found: run build/setup.sh" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res: $FRAMEWORK_RES missing: run build/setup.sh" >&2; exit 1; }

AARDIR=$T/aar
GEN=$T/generated-sources/r
JETIFIED=$T/generated-sources/jetified
ASSETS=$T/merged-assets
CLASSES_LST=$T/aar-classes.lst          # what step 2 put into target/classes
JETIFY_SED=$BASEDIR/build/support-to-androidx.sed

# drop the library classes of the previous run (a removed dependency must not linger)
if [ -f "$CLASSES_LST" ]; then
  (cd "$T/classes" 2>/dev/null && xargs -d '\n' rm -f < "$CLASSES_LST") || true
fi
rm -rf "$AARDIR" "$GEN" "$JETIFIED" "$ASSETS" "$CLASSES_LST"
mkdir -p "$AARDIR" "$GEN" "$JETIFIED" "$ASSETS" "$T/classes" "$T/test-classes/com/android/tools"
touch "$CLASSES_LST"

res_args=(-S "$BASEDIR/src/main/res")   # first -S wins: the app, then libraries
pkgs=()
# one line, no newline, ':'-separated, resolution order (a library before its dependencies)
mapfile -t aars < <(tr ':' '\n' < "$AAR_LIST")
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  d=$AARDIR/$name
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"

  if [ -d "$T/jetify-src/$name" ]; then
    # support-library AAR: compile its -sources.jar with androidx names instead
    cp -r "$T/jetify-src/$name/." "$JETIFIED/"
    find "$JETIFIED" -name '*.java' -exec sed -i -f "$JETIFY_SED" {} +
    if grep -rl 'android\.support\.' "$JETIFIED" >&2; then
      echo "android-res: $name still uses android.support names: extend $JETIFY_SED" >&2; exit 1
    fi
    # keep only its classes that have no source (BuildConfig)
    unzip -q -o "$d/classes.jar" -d "$d/classes"
    (cd "$d/classes" && find . -name '*.class' -printf '%P\n') | while read -r c; do
      src=${c%%\$*}; src=${src%.class}.java
      if [ ! -f "$JETIFIED/$src" ]; then
        mkdir -p "$T/classes/$(dirname "$c")"; cp "$d/classes/$c" "$T/classes/$c"; echo "$c" >> "$CLASSES_LST"
      fi
    done
  else
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then
        unzip -q -o "$j" -d "$T/classes"
        unzip -Z1 "$j" | grep -v '/$' >> "$CLASSES_LST" || true
      fi
    done
  fi

  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2-era syntax aapt v1 rejects: <id name>, format= on android: attrs in styleables,
    # "@id/x" before its "@+id/x"; and support-library class names in layouts
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    find "$d/res" -name '*.xml' -exec sed -i -f "$JETIFY_SED" {} +
    res_args+=(-S "$d/res")
  fi

  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && [ -s "$d/R.txt" ]; then
    pkgs+=("$pkg")
    echo "$d/R.txt" >> "$AARDIR/rtxt.$pkg"
  fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$ASSETS/"; fi
done
# the app's assets win over the libraries'
if [ -d "$BASEDIR/src/main/assets" ]; then cp -r "$BASEDIR/src/main/assets/." "$ASSETS/"; fi

# each -S after the first is an overlay: --auto-add-overlay accepts resources only it defines
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -A "$ASSETS" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  --output-text-symbols "$T" \
  -F "$T/resources.ap_"

# one R per library package, as AGP does: the symbols of its AAR's R.txt, ids from the app's R.txt
stale=0
for pkg in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  out=$GEN/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2046
  awk -v pkg="$pkg" -v miss="$AARDIR/missing.$pkg" '
    FNR == NR {                                   # the app R.txt: the real ids
      k = $2 " " $3
      if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); arr[k] = v } else val[k] = $4
      next
    }
    {
      k = $2 " " $3
      if (k in seen) next
      seen[k] = 1
      if ($1 == "int[]" && (k in arr)) body[$2] = body[$2] "    public static final int[] " $3 " = " arr[k] ";\n"
      else if ($1 == "int" && (k in val)) body[$2] = body[$2] "    public static final int " $3 " = " val[k] ";\n"
      else print k > miss                         # symbol of an older dependency version
    }
    END {
      print "package " pkg ";\n\n/** Generated from the AAR R.txt with the app ids. */\npublic final class R {\n  private R() {}"
      for (t in body) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", t, t, body[t]
      print "}"
    }' "$T/R.txt" $(cat "$AARDIR/rtxt.$pkg") > "$out"
  if [ -f "$AARDIR/missing.$pkg" ]; then stale=$((stale + $(wc -l < "$AARDIR/missing.$pkg"))); fi
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_merged_assets=$ASSETS
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-res: ${#aars[@]} AARs, $(( ${#res_args[@]} / 2 )) res dirs linked, $(find "$GEN" -name R.java | wc -l) R classes," \
     "$stale R.txt symbols skipped (not in the linked set: see target/aar/missing.*), ${SECONDS}s"

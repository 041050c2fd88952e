#!/bin/bash
# Unpacks the AARs Maven resolved, puts their classes on the class path and links their res with the app's
# by Debian's aapt: writes R for the app and for each AAR package, the resource APK and the test config
# that Robolectric reads. Run from the project's root by exec-maven-plugin (generate-sources).
set -euo pipefail
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "framework resources $FW missing" >&2; exit 1; }
pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -1; }
APP=$(pkg_of "$MANIFEST")
FW_API=$(aapt dump badging "$FW" 2>/dev/null | sed -n "s/^sdkVersion:'\([0-9]*\)'/\1/p")

stamp="$T/android/inputs.txt"
{ cat "$T/aars.txt"; echo; echo "$FW"; } > "$T/inputs.new"
if [ -f "$stamp" ] && cmp -s "$T/inputs.new" "$stamp" && [ -f "$T/android/resources.apk" ] && [ -d "$T/classes/androidx" ] \
   && [ -z "$(find src/main/res src/main/assets "$MANIFEST" "$0" -newer "$T/android/resources.apk" 2>/dev/null | head -1)" ]; then
  echo "android-res: up to date"; exit 0
fi
echo "android-res: linking against $(basename "$FW") (API $FW_API)"
rm -rf "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes" "$T/android/resources.apk"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools" "$T/android"

res=(); libs=()
IFS=: read -ra aars < "$T/aars.txt" || true
for a in "${aars[@]}"; do
  d="$T/aar/$(basename "$a" .aar)"
  unzip -q -o "$a" -d "$d"
  out="$T/test-classes"; if grep -qF "$a" "$T/main-aars.txt"; then out="$T/classes"; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -n "$j" -d "$out"; fi   # -n: the first on the class path wins
  done
  case "$(basename "$a")" in support-compat-*) rm -rf "$d/res" ;; esac  # clashes with androidx.core's res
  if [ -d "$d/res" ]; then
    for r in "$d"/res/*-v[0-9]*; do v=${r##*-v}; if [ -d "$r" ] && [ "$v" -gt "$FW_API" ]; then rm -rf "$r"; fi; done
    # aapt v1 rejects some AAPT2-only syntax
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's|<dimen name="\([^"]*\)">\([-0-9.]*%\)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then libs+=("$d"); fi
done

assets=(); if [ -d src/main/assets ]; then assets+=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -S src/main/res "${res[@]}" "${assets[@]}" -I "$FW" \
  -J "$T/generated-sources/r" --output-text-symbols "$T/android" -F "$T/android/resources.apk"

for d in "${libs[@]}"; do      # one small R per AAR package, with the values of the app's table
  p=$(pkg_of "$d/AndroidManifest.xml")
  [ -n "$p" ] && [ "$p" != "$APP" ] || continue
  f="$T/generated-sources/r/${p//.//}/R.java"
  [ -f "$f" ] && continue
  mkdir -p "$(dirname "$f")"
  awk -v pkg="$p" '
    NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; arr[k] = ($1 == "int[]"); next }
    { k = $2 " " $3
      if (!(k in val) || seen[k]++) next
      if (!($2 in body)) order[n++] = $2
      body[$2] = body[$2] "    public static final int" (arr[k] ? "[] " : " ") $3 " = " val[k] ";\n" }
    END { print "package " pkg ";"; print "public final class R {"
          for (i = 0; i < n; i++) { print "  public static final class " order[i] " {"; printf "%s", body[order[i]]; print "  }" }
          print "}" }' "$T/android/R.txt" "$d/R.txt" > "$f"
done

cp "$MANIFEST" "$T/android/AndroidManifest.xml"
abs=$(cd "$T/android" && pwd)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$abs/resources.apk" "$abs/AndroidManifest.xml" "$APP" > "$T/test-classes/com/android/tools/test_config.properties"
mv "$T/inputs.new" "$stamp"

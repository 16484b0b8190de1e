#!/usr/bin/env bash
set -euo pipefail
if command -v unzip >/dev/null; then unz() { unzip -qo "$1" -d "$2" || [ $? -eq 1 ]; }; else unz() { (cd "$2" && jar xf "$1"); }; fi
BASE=$1; T=$2
AAR=$T/aar; X=$T/aar-x; GEN=$T/generated-sources/r; CLS=$T/classes
CFG=$T/generated-test-resources/android/com/android/tools
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$GEN" "$X"; mkdir -p "$GEN" "$CLS" "$CFG" "$T/assets" "$X"
res=(-S "$BASE/src/main/res"); pkgs=()
# SERVER_HOST points the app's server_host setting at another loopback address for this build.
if [ -n "${SERVER_HOST:-}" ]; then
  mkdir -p "$T/res-host/values"
  echo "<resources><string name=\"server_host\">$SERVER_HOST</string></resources>" > "$T/res-host/values/host.xml"
  res=(-S "$T/res-host" "${res[@]}")
fi
for a in "$AAR"/*.aar; do
  n=$(basename "$a" .aar); d=$X/$n; mkdir -p "$d"
  unz "$a" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$CLS"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -E -i \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -s "$d/R.txt" ] && pkgs+=("$p")
done
rm -f "$CLS/META-INF/MANIFEST.MF"
# minimal manifest merge: Firebase finds its components through <meta-data> on one service
MAN=$T/AndroidManifest.xml
regs=$(cat "$X"/*/AndroidManifest.xml 2>/dev/null | grep -o 'com\.google\.firebase\.components:[A-Za-z0-9_.$]*' | sort -u |
  sed 's#.*#            <meta-data android:name="&" android:value="com.google.firebase.components.ComponentRegistrar"/>#')
if [ -n "$regs" ]; then
  { echo '        <service android:name="com.google.firebase.components.ComponentDiscoveryService" android:exported="false">'
    echo "$regs"; echo '        </service>'; } > "$T/fb-service.xml"
  sed -e "/<\/application>/{r $T/fb-service.xml" -e 'N}' "$BASE/src/main/AndroidManifest.xml" > "$MAN"
else cp "$BASE/src/main/AndroidManifest.xml" "$MAN"; fi
rm -f "$T/resources.ap_"
aapt package -f -m --auto-add-overlay -M "$MAN" -I "$FW" "${res[@]}" -J "$GEN" -F "$T/resources.ap_" \
  | grep -v '^nothing matches overlay file' || true
[ -s "$T/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }
APPR=$GEN/com/ralrefen/android/R.java
sed -E -i 's/public static final class ([A-Za-z_]+) \{/public static class \1 {/' "$APPR"
inner=$(sed -n -E 's/.*public static class ([A-Za-z_]+) \{.*/\1/p' "$APPR")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = com.ralrefen.android ] && continue
  mkdir -p "$GEN/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for c in $inner; do echo "  public static final class $c extends com.ralrefen.android.R.$c {}"; done
    echo "}"; } > "$GEN/${p//.//}/R.java"
done
cat > "$CFG/test_config.properties" <<P
android_merged_manifest=$MAN
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.ralrefen.android
P

#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by `mvn` in generate-sources:
# fetches Capacitor's Android sources, unpacks the AARs into target/classes, links all resources
# with Debian's aapt into target/resources.ap_ (R classes for the libraries into
# target/generated-sources/r) and makes the update-server stand-in's self-signed certificate.
set -euo pipefail
cap_version=$1
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
mkdir -p "$t"

# Capacitor's Android library, as its npm package ships it (Java sources, res, assets).
if [ ! -d "$t/capacitor/package" ]; then
  rm -rf "$t/capacitor" && mkdir -p "$t/capacitor"
  (cd "$t/capacitor" && npm pack --silent "@capacitor/android@$cap_version" >/dev/null && tar xzf ./*.tgz)
fi
cap=$t/capacitor/package/capacitor/src/main

# Each AAR: classes (and bundled jars) into target/classes, res kept for aapt.
rm -rf "$t/aar" && mkdir -p "$t/aar" "$t/classes"
res_args=(-S "$root/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d "$t/classes"
  for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qq -o "$jar" -d "$t/classes"; done
  if [ -d "$d/res" ]; then
    # aapt 10 reads no <id name=".."/>: the same declaration as an item.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$d/res")
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages=$packages:$pkg
  fi
done

# Framework attribute android:lStar (API 31) is missing from Debian's framework-res: a tiny
# package named android that declares it at its real id.
lstar=$t/lstar
rm -rf "$lstar" && mkdir -p "$lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
cat > "$lstar/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$lstar/lstar.apk"

# Assets: Capacitor's native bridge, then the app's page, which wins on a clash.
rm -rf "$t/assets" && mkdir -p "$t/assets"
cp -r "$cap/assets/." "$t/assets/"
cp -r "$root/src/main/assets/." "$t/assets/"

rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$lstar/lstar.apk" \
  -m --extra-packages "$packages" -J "$t/generated-sources/r" -F "$t/resources.ap_" 2> >(grep -v "beyond type entryCount" >&2)
# These two R classes are committed with their ids; the resources are pinned to them.
rm -f "$t/generated-sources/r/ai/brasanix/office/R.java" "$t/generated-sources/r/androidx/customview/R.java"

# The update-server stand-in's certificate for office.vendor.example, made here, never committed.
mkdir -p "$t/stubs"
if [ ! -f "$t/stubs/truststore.p12" ]; then
  keytool -genkeypair -alias vendor -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=office.vendor.example -ext SAN=dns:office.vendor.example \
    -storetype PKCS12 -keystore "$t/stubs/server.p12" -storepass changeit -keypass changeit
  keytool -exportcert -alias vendor -keystore "$t/stubs/server.p12" -storepass changeit -file "$t/stubs/vendor.cer"
  keytool -importcert -noprompt -alias vendor -file "$t/stubs/vendor.cer" \
    -storetype PKCS12 -keystore "$t/stubs/truststore.p12" -storepass changeit
fi

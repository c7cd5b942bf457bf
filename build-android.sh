#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the pinned AndroidX and Play services jars and AARs
# (target/aar) into target/classes, and makes R.java (app and library packages) and the resource
# apk that Robolectric loads (target/resources.ap_) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target; X=$T/aar-x; GEN=$T/generated-sources/r
mkdir -p $T/aapt $T/classes $X $GEN
res=(); pkgs=()
unpack() { unzip -qo "$1" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/*.SF' 'META-INF/*.RSA' -d $T/classes; }
for f in $T/aar/*; do
  case "$f" in
    *.jar) unpack "$f" ;;
    *.aar)
      d=$X/$(basename "$f" .aar); rm -rf "$d"; unzip -qo "$f" -d "$d"
      [ -f "$d/classes.jar" ] && unpack "$d/classes.jar"
      for j in "$d"/libs/*.jar; do [ -f "$j" ] && unpack "$j"; done
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      if [ -d "$d/res" ]; then
        # aapt v1 (API 29) rejects <id name=""/> and the API 31 attribute lStar.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
          -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
        res+=(-S "$d/res")
      fi ;;
  esac
done
# aapt 29 does not know the foreground service types added after API 29; Robolectric reads the real manifest.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/aapt/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $GEN -F $T/resources.ap_ --extra-packages "$extra"

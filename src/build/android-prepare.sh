#!/bin/bash
# Runs at generate-sources (exec-maven-plugin). Inputs: target/aar-files/{main,test}/*.aar
# (maven-dependency-plugin copy-dependencies), node_modules/@capacitor/android (npm ci).
# Outputs: AAR classes unzipped into target/classes (main) / target/test-classes (test-only AARs),
# target/aapt/resources.ap_ (compiled resources + assets), target/generated-sources/r (R.java of
# every library package), target/aapt/app-R.java (aapt's R for the app package, NOT compiled).
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
rm -rf $T/aars $T/aapt $T/generated-sources/r
mkdir -p $T/aars $T/aapt/assets $T/generated-sources/r $T/classes $T/test-classes

unpack() { # $1 aar file, $2 class output dir
  local n; n=$(basename "$1" .aar)
  mkdir -p $T/aars/$n
  unzip -qo "$1" -d $T/aars/$n
  for j in $T/aars/$n/classes.jar $T/aars/$n/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  find "$2" -name module-info.class -delete
  return 0
}
for f in $T/aar-files/main/*.aar; do unpack "$f" $T/classes; done
for f in $T/aar-files/test/*.aar; do
  [ -e "$T/aar-files/main/$(basename "$f")" ] || unpack "$f" $T/test-classes
done

# aapt 1 (API 29) compatibility fixes on the unpacked copies of AAR resources:
# 1) aapt2-style <id name="x"/> in values -> <item type="id" name="x"/>
grep -rlE '<id name=' $T/aars/*/res 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
# 2) android:lStar (API 31) unknown to framework-res 29: replace with a local attr of the same R field name
grep -rl 'name="android:lStar"' $T/aars/*/res 2>/dev/null | xargs -r sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#'

RES=(-S src/main/res -S $CAP/res)
PKGS=(com.getcapacitor.android)
for d in $T/aars/*/; do
  [ -d ${d}res ] && [ -n "$(ls -A ${d}res)" ] || continue
  [ -e "$T/aar-files/main/$(basename $d).aar" ] || continue   # main AARs only
  RES+=(-S ${d}res)
  PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' ${d}AndroidManifest.xml | head -1))
done
if [ -d src/main/assets ]; then cp -r src/main/assets/. $T/aapt/assets/; fi
cp -r $CAP/assets/. $T/aapt/assets/
cp src/main/AndroidManifest.xml $T/aapt/AndroidManifest.xml
EXTRA=$(IFS=:; echo "${PKGS[*]}")
echo "aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml ${RES[*]} -A $T/aapt/assets -I $FW -J $T/generated-sources/r --extra-packages $EXTRA -F $T/aapt/resources.ap_" > $T/aapt/command.txt
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES[@]}" -A $T/aapt/assets \
  -I $FW -J $T/generated-sources/r --extra-packages "$EXTRA" \
  -F $T/aapt/resources.ap_
# The app ships a hand-written R (fixed ids pinned by res/values/public.xml): keep aapt's copy out of the build.
APP_R=$T/generated-sources/r/${APP_PKG//.//}/R.java
mv "$APP_R" $T/aapt/app-R.java
echo "android-prepare: $(ls $T/aars | wc -l) AARs, ${#PKGS[@]} R packages"

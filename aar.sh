#!/usr/bin/env bash
# Run by Maven: unpacks each AAR in target/aar into target/classes, links all resources into
# target/app.apk, compiles the libraries' R classes and points Robolectric at the manifest and apk.
set -e
cd target
rm -rf res gen && mkdir -p res gen classes test-classes/com/android/tools
res=() pkgs=()
for a in aar/*.aar; do
  n=res/$(basename "$a" .aar)
  unzip -qo "$a" classes.jar 'res/*' AndroidManifest.xml -d "$n" || true
  unzip -qo "$n/classes.jar" -d classes -x 'META-INF/*'
  pkgs+=("$(grep -o 'package="[^"]*"' "$n/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$n/res" ]; then res+=(-S "$n/res"); fi
done
# Debian's aapt (Android 10) reads neither <id name=".."/> nor the android:lStar attribute.
find res -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
  -e '/<attr name="android:lStar"/d' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d classes $(find gen -name R.java ! -path 'gen/com/torviRio/*')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$(realpath ../src/main/AndroidManifest.xml)" "$PWD/app.apk" > test-classes/com/android/tools/test_config.properties

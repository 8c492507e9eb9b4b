#!/usr/bin/env bash
# Run by Maven (pom.xml) once the AARs are copied to target/aar. Maven puts no AAR on a class path:
# this unpacks each one's classes.jar into target/classes, links its resources with the app's
# through Debian's aapt into target/app.apk, compiles the libraries' R classes that aapt writes
# (the app's own R.java is the given one) and points Robolectric at the manifest and the apk.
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

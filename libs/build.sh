#!/usr/bin/env bash
# Puts the Android libraries of deps.txt (AARs and jars) on Maven's class paths by unpacking their classes
# into this module's target/classes, and packages the app's and the libraries' resources with Debian's aapt,
# which writes the libraries' R classes. Maven runs it (generate-sources); it needs unzip and aapt.
set -e
cd "$(dirname "$0")"
t=$PWD/target; root=$(cd .. && pwd)
if [ ! -d "$t/dl" ]; then
  mkdir -p "$t"
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a v p; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$p</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < deps.txt
    echo '</dependencies></project>'; } > "$t/fetch.xml"
  mvn -q -f "$t/fetch.xml" dependency:copy-dependencies -DoutputDirectory="$t/dl.tmp"
  mv "$t/dl.tmp" "$t/dl"
fi
if [ ! -d "$t/aar" ]; then
  mkdir -p "$t/aar" "$t/classes"
  for f in "$t"/dl/*; do
    n=$(basename "$f")
    case $n in
      kotlin-compose-compiler*) cp "$f" "$t/compose.jar" ;;
      *.jar) unzip -qo "$f" -d "$t/classes" ;;
      *.aar) d=$t/aar/${n%.aar}; unzip -qo "$f" -d "$d"; [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$t/classes" ;;
    esac
  done
  rm -rf "$t/classes/module-info.class" "$t/classes/META-INF/versions"
  # aapt 1 reads neither <id name=...> nor attributes that the framework-res it links against lacks.
  find "$t"/aar/*/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g' {} +
fi
res=(); pk=()
for d in "$t"/aar/*/; do
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$t/gen"; mkdir -p "$t/gen" "$t/classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.ap_" -J "$t/gen" --extra-packages "$(IFS=:; echo "${pk[*]}")"
rm "$t/gen/com/fenbelia/fm/R.java"   # the app keeps its own checked-in R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.fenbelia.fm\n' \
  "$root/src/main/AndroidManifest.xml" "$t/app.ap_" > "$t/classes/com/android/tools/test_config.properties"

#!/usr/bin/env bash
# Does what Android's build does for the AARs and resources, with Debian's aapt: unpacks the AARs
# that Maven copied to target/aar (their classes into target/classes, test ones into
# target/test-classes), compiles the app's and the libraries' resources into target/resources.apk
# and compiles every package's R class.
set -e
cd "$(dirname "$0")/target"
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf x r && mkdir -p x/lstar/res/values r classes test-classes
res=() pkgs=()
for f in aar/*/*.aar; do
  d=x/$(basename "$f" .aar) && unzip -qo "$f" -d "$d"
  out=classes && [[ $f == aar/test/* ]] && out=test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  [ -d "$d/res" ] || continue
  # aapt v1 does not know the <id name="..."/> shorthand.
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$d/res") pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
# framework-res.apk is API 29 and lacks android:lStar (API 31), which androidx.core uses: a second
# framework package declares it under android-all's id.
echo '<manifest package="android"/>' > x/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > x/lstar/res/values/lstar.xml
aapt package -f -x -M x/lstar/AndroidManifest.xml -S x/lstar/res -F x/lstar.apk
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I $fw -I x/lstar.apk -J r -F resources.apk
javac -nowarn -d classes $(find r -name R.java)

#!/bin/bash
# Android resources for Robolectric with Debian's aapt2 + framework-res.apk (API 29). Run from the project dir.
# In: target/aar/*.aar (copied there by maven-dependency-plugin), src/main/{AndroidManifest.xml,res}; $1 = android-all jar.
# Out: AAR classes and R classes in target/classes, target/app.ap_, test_config.properties for Robolectric.
set -euo pipefail; shopt -s nullglob
T=target W=target/res-work FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $W && mkdir -p $W/flat $W/r $W/stub/res/values $T/classes $T/test-classes/com/android/tools
# 1. unpack the AARs; their classes onto the class path
for a in $T/aar/*.aar; do rm -rf ${a%.aar} && unzip -qo $a -d ${a%.aar}; done
for j in $T/aar/*/classes.jar $T/aar/*/libs/*.jar; do unzip -qo $j -d $T/classes; done
# 2. inline <macro> resources (material 1.9+; 1.6.0 has none), which this aapt2 predates: @macro/x -> its value
for v in $(grep -rl '<macro ' $T/aar/*/res || true); do
  sed -nE 's#^\s*<macro name="([a-z0-9_]+)">([^<]*)</macro>\s*$#s|@macro/\1\\b|\2|g#p' $v > $W/macros.sed
  grep -rlF '@macro/' ${v%/res/*}/res | xargs sed -i -f $W/macros.sed
  sed -i '/<macro /d' $v
done
# 3. stub package "android" (id 0x01) declaring the public attrs/colors newer than framework-res.apk
#    (android:attr/lStar, android:color/system_*) at their real ids, read from android-all's android.R
unzip -qo "$1" 'android/R$attr.class' 'android/R$color.class' -d $W/stub
aapt dump resources $FW | grep -oE 'spec resource 0x[0-9a-f]+ android:[a-z]+/[A-Za-z0-9_]+' | cut -d' ' -f4 > $W/fw.txt
javap -constants -cp $W/stub 'android.R$attr' 'android.R$color' | awk -v fw=$W/fw.txt '
  BEGIN { while ((getline l < fw) > 0) have[l] = 1; print "<resources>" }
  /^public final class/ { t = $4; sub(/.*\$/, "", t) }
  / static final int .* = / { n = $5; v = $7; sub(/;/, "", v)
    if (!(("android:" t "/" n) in have)) printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%s\n", t, n, v,
      (t == "attr") ? "<attr name=\"" n "\"/>" : "<color name=\"" n "\">#000000</color>" }
  END { print "</resources>" }' > $W/stub/res/values/values.xml
echo '<manifest package="android"/>' > $W/stub/AndroidManifest.xml
aapt2 compile --dir $W/stub/res -o $W/stub.zip
aapt2 link -x --manifest $W/stub/AndroidManifest.xml $W/stub.zip -o $W/android-stub.apk
# 4. compile and link app + library resources; R.java for the app and every library package with an R.txt
R= pkgs=
for d in $T/aar/*/; do d=${d%/}
  if [ -n "$(find $d/res -type f 2>/dev/null | head -1)" ]; then
    aapt2 compile --dir $d/res -o $W/flat/${d##*/}.zip; R="$R -R $W/flat/${d##*/}.zip"; fi
  if [ -s $d/R.txt ]; then pkgs="$pkgs:$(grep -m1 -oP 'package="\K[^"]+' $d/AndroidManifest.xml)"; fi
done
aapt2 compile --dir src/main/res -o $W/app.zip
aapt2 link -I $FW -I $W/android-stub.apk --manifest src/main/AndroidManifest.xml --auto-add-overlay $R -R $W/app.zip \
  --java $W/r --extra-packages "${pkgs#:}" -o $T/app.ap_
javac -nowarn -d $T/classes $(find $W/r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=$(grep -m1 -oP 'package="\K[^"]+' src/main/AndroidManifest.xml)
EOF

#!/bin/sh
# Recipe (tested with Maven 3.8, Java 17, Debian's aapt 10): run from the project root by
# exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to
# target/aars. It unpacks each AAR's classes.jar into target/classes (so javac and surefire see
# them), links the app's res/ and assets/ with every AAR's res/ through aapt (R.java for the app
# and for each library package), and points Robolectric at the linked resources.
set -e
T=target PKG=valremex.qmobile
rm -rf $T/aar $T/r $T/assets && mkdir -p $T/aar $T/r $T/assets $T/classes $T/test-classes/com/android/tools
# the bundled database, made from its SQL text
sqlite3 $T/assets/QMobileDB.sql < src/main/db/QMobileDB.sql
S="" P=""
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    # aapt 10 does not know the <id name=".."/> tag of newer AARs
    sed -i 's/<id name="\([^"]*\)"[ ]*\/>/<item type="id" name="\1"\/>/g' $d/res/values*/*.xml 2>/dev/null || true
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F $T/resources.ap_ --extra-packages ${P#:}
printf "android_resource_apk=%s\nandroid_custom_package=%s\nandroid_merged_manifest=%s\n" "$PWD/$T/resources.ap_" $PKG "$PWD/src/main/AndroidManifest.xml" \
  > $T/test-classes/com/android/tools/test_config.properties

# Unpacks the AARs that Maven copied to target/aar (classes onto the class path, resources for
# aapt) and compiles the app's resources with Capacitor's and the libraries' into target/.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/res target/gen target/assets && mkdir -p target/classes target/res target/gen target/assets
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for aar in target/aar/*.aar; do
  d=target/res/$(basename $aar .aar) && mkdir -p $d && unzip -qo $aar classes.jar 'res/*' AndroidManifest.xml -d $d 2>/dev/null || true
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes -x 'META-INF/*' 2>/dev/null || true
  [ -d $d/res ] || continue
  grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/'
  res+=(-S $d/res) pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
cp -r src/main/assets/. $cap/assets/. target/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" --extra-packages $pkgs \
  -J target/gen -F target/resources.ap_ -A target/assets
rm target/gen/de/gartalia/binda/R.java
mkdir -p target/test-classes/com/android/tools
printf "%s\n" android_resource_apk=$PWD/target/resources.ap_ android_merged_assets=$PWD/target/assets \
  android_merged_manifest=$PWD/src/main/AndroidManifest.xml android_custom_package=de.gartalia.binda \
  > target/test-classes/com/android/tools/test_config.properties

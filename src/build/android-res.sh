#!/bin/bash
# Run by exec-maven-plugin at generate-sources, after maven-dependency-plugin has copied every AAR
# to target/aar/<scope>/*.aar. Needs Debian's packages aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")/../.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.jalranex.droidtranslator
EXTRA=com.jalranex.drotrlocal
HAND_KEPT_R=android.support.transition   # its R.java is kept in src/main/java: generate none for it
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "android-res.sh: needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2
  exit 1
fi

# 0. the sources javac and kotlinc read: src/main/java and the library stand-ins in stubs/ (not the stand-in backend,
#    stubs/backend, which the tests compile) less the files on src/build/out-of-build.txt
STAGED=$T/staged-sources
rm -rf $STAGED && mkdir -p $STAGED
cp -pr src/main/java/. $STAGED/
if [ -d stubs ]; then cp -pr stubs/. $STAGED/; rm -rf $STAGED/backend; fi
sed -e 's/#.*//' -e 's/[[:space:]]*$//' src/build/out-of-build.txt | while read -r f; do
  if [ -n "$f" ]; then rm -f "$STAGED/$f"; fi
done

# 1. AAR classes onto the class path: compile-scope AARs -> target/classes, test-scope ones -> target/test-classes
RES=(-S src/main/res)
for scope in compile test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p $out
  for aar in $T/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    x=$T/aar-x/$scope/$(basename "$aar" .aar)
    rm -rf "$x" && mkdir -p "$x" && unzip -qo "$aar" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
    done
    [ $scope = compile ] || continue
    # 2a. every AAR's res goes to aapt after the app's own (the first -S wins);
    #     R is generated for every AAR package that has resources (R.txt not empty)
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then RES+=(-S "$x/res"); fi
    if [ -s "$x/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
      case ":$EXTRA:$HAND_KEPT_R:" in *":$p:"*) ;; *) EXTRA="$EXTRA:$p" ;; esac
    fi
  done
done

# 2b. aapt: R.java for the app package + extra packages, and the binary resources APK Robolectric reads
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$EXTRA" \
  -J $T/generated-sources/r \
  -F $T/resources.ap_

# 3. Robolectric's build-system contract (binary resources mode reads android_resource_apk)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
PROPS

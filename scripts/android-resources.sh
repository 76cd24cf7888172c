#!/usr/bin/env bash
# Run by Maven in process-sources. Puts the classes of the AARs that Maven copied on the class
# paths, packages the app's, Capacitor's and the AARs' resources and assets with Debian's aapt into
# target/resources.ap_ (the apk Robolectric reads) with R classes for the library packages, and
# makes the key store that the decline stand-in serves and the tests trust.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android

# $1: folder of copied AARs, $2: class folder; $3: "res" to package the AARs' resources too.
unpack() {
    for aar in "$1"/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
        [ "${3:-}" = res ] || continue
        if [ -s "$dir/R.txt" ]; then
            packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        fi
        if [ -d "$dir/res" ]; then
            # aapt1 reads only the long form of an id item.
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
            res+=(-S "$dir/res")
        fi
    done
}
unpack target/aar target/classes res
unpack target/aar-test target/test-classes

rm -rf target/assets target/generated-sources/aapt
mkdir -p target/assets target/generated-sources/aapt
cp -r $cap/assets/. src/main/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -I target/android-all-14.jar "${res[@]}" -A target/assets \
    -J target/generated-sources/aapt --extra-packages "$packages" -F target/resources.ap_
# The app's own R is src/main/java/chat/ita/app/R.java.
rm target/generated-sources/aapt/chat/ita/app/R.java

if [ ! -f target/stub.p12 ]; then
    keytool -genkeypair -alias stub -keyalg RSA -dname CN=localhost -validity 30 \
        -ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore target/stub.p12 \
        -storepass changeit -keypass changeit
fi

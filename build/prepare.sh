#!/usr/bin/env bash
# Build step that Maven runs before compiling: puts each AAR's classes on the class path, makes R.java and the
# resource APK from src/main/res and the AARs' res/ with Debian's aapt, tells Robolectric where they are, and
# makes the self-signed TLS keys of the stand-in server (stubs/server) for every name in stubs/hosts.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/aars" "$T/classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for a in "$T"/aar-files/*.aar; do
    d="$T/aars/$(basename "$a" .aar)"
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
done
for d in "$T"/aars/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'
    done
    if [ -d "${d}res" ]; then
        res+=(-S "${d}res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n 1)
        # androidx.cardview's R is held in src/main/java (its ids can't be pinned with aapt v1).
        [ "$pkg" = androidx.cardview ] || pkgs+=("$pkg")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.prinenex.android
PROPS
if [ ! -f "$T/stub-trust.jks" ]; then
    san=$(awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.webshop.example \
        -ext "SAN=$san" -keystore "$T/stub-server.jks" -storepass changeit -keypass changeit
    keytool -exportcert -alias stub -keystore "$T/stub-server.jks" -storepass changeit -file "$T/stub.crt"
    keytool -importcert -noprompt -alias stub -file "$T/stub.crt" -keystore "$T/stub-trust.jks" -storepass changeit
fi

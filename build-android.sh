#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the support-library AARs, makes R with aapt,
# writes Robolectric's test_config.properties, and the hosts file and key store of the
# replacement server (stubs/server).
set -euo pipefail
cd "$(dirname "$0")"
framework_res=$1
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar
res_dirs=()
for aar in $(find $t/aars -name '*.aar' | sort); do
    dir=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # Robolectric's own AARs are for the tests only
    case "$aar" in */androidx/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    [ -d "$dir/res/values" ] && res_dirs+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    -S src/main/res "${res_dirs[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview:android.support.v7.recyclerview \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.quarevan.coinmaker
PROPS
# The app's server names point at this machine, looked up afresh each time
cp stubs/server/hosts $t/hosts
printf 'networkaddress.cache.ttl=0\nnetworkaddress.cache.negative.ttl=0\n' > $t/java.security
if [ ! -f $t/server.jks ]; then
    keytool -genkeypair -keystore $t/server.jks -storepass coinmaker -keypass coinmaker \
        -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=coinapp.example \
        -ext SAN=dns:api.coinapp.example,dns:server.example,dns:payout-server.example,dns:coinapp.example,dns:backend.example >/dev/null 2>&1
fi

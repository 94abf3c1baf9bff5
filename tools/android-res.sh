#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven puts no AAR on a class path: this unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path
# (target/classes, test-only ones in target/test-classes), makes R with Debian's aapt for the app
# and for each library package that has resources, packages the resources for Robolectric and
# writes the test_config.properties that Robolectric reads outside Gradle.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-exploded" "$t/generated-sources/r"
mkdir -p "$t/aar-exploded" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

unpack() { # aar, classes dir
    local d="$t/aar-exploded/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    rm -f "$2"/META-INF/MANIFEST.MF "$2"/META-INF/*.SF "$2"/META-INF/*.RSA
}

# Libraries built against the support library (Dagger's, some older ones): rewrite them to AndroidX.
libraries=$(ls "$t"/aars/main/*.aar | grep -v -e '/aars/main/\(activity\|appcompat\|core\|fragment\|lifecycle\|material\|play-services\|firebase\)-' || true)
java -cp "$t/jetifier/*" tools/Jetify.java $libraries
for aar in $libraries; do
    # No output: nothing to rewrite (or already rewritten by an earlier build).
    if [ -f "$aar.jetified" ]; then mv "$aar.jetified" "$aar"; fi
done

res=()
packages=()
for aar in "$t"/aars/main/*.aar; do
    unpack "$aar" "$t/classes"
    d="$t/aar-exploded/$(basename "$aar" .aar)"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$t"/aars/test/*.aar; do
    [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    ${extra:+--extra-packages "$extra"}

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$t" && pwd)/resources.ap_
android_custom_package=com.prirero.android
PROPS

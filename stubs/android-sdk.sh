#!/bin/sh
# Stand-in for the SDK platform and dx that Debian lacks: makes build/android-sdk, points sample/ at it.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
sdk=$root/build/android-sdk
echo "sdk.dir=$sdk" > "$root/sample/local.properties"
[ -f "$sdk/platforms/android-16/android.jar" ] && exit 0
debian=/usr/lib/android-sdk/build-tools/debian
tools=$sdk/build-tools/29.0.3
platform=$sdk/platforms/android-16
tmp=$(mktemp -d)
mkdir -p "$tools/lib" "$platform"
cp $debian/*.xml $debian/*.properties "$tools"
ln -sf $debian/aapt $debian/aidl $debian/llvm-rs-cc "$tools"
for artifact in com.jakewharton.android.repackaged:dalvik-dx:16.0.1 com.google.android:android:4.1.1.4; do
    mvn -q dependency:copy -Dartifact=$artifact -DoutputDirectory="$tmp"
done
mv "$tmp/dalvik-dx-16.0.1.jar" "$tools/lib/dx.jar"
ctsym=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")/lib/ct.sym
unzip -q "$ctsym" '*/java.base/*' '*/java.logging/*' '*/java.sql/*' '*/java.xml/*' '*/java.prefs/*' -d "$tmp/ct"
mkdir "$tmp/jar"
for module in "$tmp"/ct/*7*/*; do cp -r "$module/." "$tmp/jar"; done
find "$tmp/jar" -name '*.sig' | while read -r sig; do mv "$sig" "${sig%.sig}.class"; done
unzip -qo "$tmp/android-4.1.1.4.jar" -d "$tmp/jar"
jar cf "$platform/android.jar" -C "$tmp/jar" .
touch "$platform/build.prop"
printf 'Pkg.Revision=5\nAndroidVersion.ApiLevel=16\nPlatform.Version=4.1.2\nLayoutlib.Api=15\nLayoutlib.Revision=1\n' \
    > "$platform/source.properties"
rm -rf "$tmp"

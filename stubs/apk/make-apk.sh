#!/bin/bash
# Makes stubs/data/apk/xqw-37.apk, the update APK that the stand-in server serves for version 37: a package
# com.lordanix.xqw (versionCode 37) with only its manifest, built with aapt and signed (v1, JAR signing) with a
# throwaway key made here. Needs Debian's aapt and android-framework-res, and the JDK's keytool and jarsigner.
set -e
cd "$(dirname "$0")"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
aapt package -f -M AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F "$work/unsigned.apk"
keytool -genkeypair -keystore "$work/key.p12" -storetype PKCS12 -storepass xqwstub -keypass xqwstub -alias xqw \
	-keyalg RSA -keysize 2048 -validity 36500 -dname "CN=xqw stand-in" >/dev/null 2>&1
jarsigner -keystore "$work/key.p12" -storepass xqwstub -sigalg SHA256withRSA -digestalg SHA-256 \
	-signedjar ../data/apk/xqw-37.apk "$work/unsigned.apk" xqw >/dev/null
echo "wrote stubs/data/apk/xqw-37.apk"

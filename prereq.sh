#!/bin/sh
# Installs what the build needs beside Maven (Debian): aapt 1 and the framework resources it links against.
set -e
command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] && exit 0
apt-get update -qq
DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res

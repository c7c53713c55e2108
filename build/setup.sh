#!/bin/sh
# Installs what the build needs from Debian (run once, as root): Debian's aapt v1, the framework
# resources it links against, unzip, and the font copied into the app's assets.
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
   || ! command -v unzip >/dev/null || [ ! -f /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf ]; then
  apt-get update
  apt-get install -y --no-install-recommends aapt android-framework-res unzip fonts-dejavu-core
fi

#!/bin/sh
# Installs what the build needs from Debian (run as root): Debian's aapt v1, the framework
# resources it links against, and unzip for the AARs.
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
   || ! command -v unzip >/dev/null; then
  apt-get update
  apt-get install -y --no-install-recommends aapt android-framework-res unzip
fi

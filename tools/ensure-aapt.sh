#!/usr/bin/env bash
# Installs Debian's aapt + framework-res.apk when missing (fresh CI / dev machine; runs as root).
set -euo pipefail
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if command -v aapt >/dev/null 2>&1 && [ -f "$FRAMEWORK" ]; then exit 0; fi
if [ "$(id -u)" -ne 0 ] || ! command -v apt-get >/dev/null 2>&1; then
  echo "aapt/framework-res missing: run (as root) apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
echo "installing aapt android-framework-res ..." >&2
export DEBIAN_FRONTEND=noninteractive
apt-get update -qq
apt-get install -y -qq --no-install-recommends aapt android-framework-res >/dev/null
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ]

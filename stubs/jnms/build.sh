#!/bin/bash
# Builds libjnms.so, the stand-in for the native library "jnms" (stubs/jnms/jnms.c), into OUTDIR.
# The JNI header comes from the native declarations of com.prinodex.share.Nms (javac -h), so the
# C compiler checks every signature; the build fails when a native method has no implementation.
# Needs gcc, a JDK (JAVA_HOME or javac on the PATH) and OpenSSL's libcrypto headers (Debian:
# libssl-dev).
# usage: bash stubs/jnms/build.sh OUTDIR
set -euo pipefail
OUT=${1:?usage: build.sh OUTDIR}
HERE=$(cd "$(dirname "$0")" && pwd)
NMS="$HERE/../../src/main/java/com/prinodex/share/Nms.java"
if [ -n "${JAVA_HOME:-}" ] && [ -f "$JAVA_HOME/include/jni.h" ]; then
	JDK=$JAVA_HOME
else
	JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT

# JNI header from the native methods of Nms.java
mkdir -p "$TMP/src/com/prinodex/share"
{
	echo 'package com.prinodex.share; public class Nms {'
	grep -E '^\s*(public|private|protected)?\s*static\s+native\s' "$NMS"
	echo '}'
} > "$TMP/src/com/prinodex/share/Nms.java"
"$JDK/bin/javac" -h "$TMP/h" -d "$TMP/cls" "$TMP/src/com/prinodex/share/Nms.java"

mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" -I"$TMP/h" \
	-o "$OUT/libjnms.so" "$HERE/jnms.c" -lcrypto

# every native method declared in Nms.java must be defined in the library
missing=$(comm -23 <(grep -o 'Java_com_prinodex_share_Nms_[A-Za-z0-9_]*' "$TMP/h/com_prinodex_share_Nms.h" | sort -u) \
	<(nm -D --defined-only "$OUT/libjnms.so" | awk '{print $3}' | sort -u))
if [ -n "$missing" ]; then
	echo "libjnms.so lacks: $missing" >&2
	rm -f "$OUT/libjnms.so"
	exit 1
fi
echo "built $OUT/libjnms.so"

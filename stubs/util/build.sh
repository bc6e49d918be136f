#!/bin/sh
# Builds util.jar, the stand-in of the set-up program (Util.java), into the folder $1 with the JDK
# in $2 (Maven's java.home).
set -e
"$2/bin/javac" --release 17 -d "$1/util-classes" "$(dirname "$0")/Util.java"
"$2/bin/jar" --create --file "$1/util.jar" --main-class Util -C "$1/util-classes" .

#!/usr/bin/env bash
# Builds the jnimmdb stand-in (stubs/jnimmdb/jnimmdb.c, JNI over SQLite) into uasys/lib/libjnimmdb.so.
# Needs gcc, a JDK (for jni.h) and libsqlite3-dev.
set -euo pipefail
cd "$(dirname "$0")/../.."
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p uasys/lib
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
  -o uasys/lib/libjnimmdb.so stubs/jnimmdb/jnimmdb.c -lsqlite3 -lpthread

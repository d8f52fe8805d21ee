#!/usr/bin/env bash
# Lays the sources that kotlinc and javac compile into target/sources: src/main/java and stubs/
# (stand-ins for outside code that no registry serves, less stubs/servers), less the first-commit files that the
# pom's build.excluded property keeps out of the build.
# Usage: tools/sources.sh <project basedir> "<excluded path> ..."
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd); OUT=$BASE/target/sources
rm -rf "$OUT" && mkdir -p "$OUT"
cp -r "$BASE/src/main/java/." "$OUT/"
[ -d "$BASE/stubs" ] && cp -r "$BASE/stubs/." "$OUT/"
# stubs/servers holds the stand-in servers that tests and tries run; they build with the tests.
rm -rf "$OUT/servers"
for path in ${2:-}; do rm -rf "${OUT:?}/$path"; done

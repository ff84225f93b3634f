#!/usr/bin/env bash
# Developer aid: compiles the whole tree (src/main/java, stubs/; R comes compiled from the build) with javac, ignoring
# the pom's exclusion list, into a private folder, and prints the errors of the files whose path
# contains one of the given words (all errors without one). Run `mvn -q generate-sources` once
# first (and after changing src/main/res) so that R and the AAR classes are there.
# BUILD_DIR=/tmp/x uses the R and AAR classes of `mvn -Dbuild.dir=/tmp/x generate-sources`.
# Usage: tools/check.sh [path-part ...]     e.g. tools/check.sh rs/lib/ yo/lib/model/
set -uo pipefail
cd "$(dirname "$0")/.."
out=$(mktemp -d /tmp/check.XXXXXX)
[ -f target/classpath.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
B=${BUILD_DIR:-target}
find src/main/java stubs -name '*.java' 2>/dev/null > "$out/files"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -d "$out/classes" \
    -cp "$(cat target/classpath.txt):$B/classes" @"$out/files" > "$out/errors" 2>&1
if [ $# -eq 0 ]; then cat "$out/errors"; else
    awk -v pats="$*" 'BEGIN{n=split(pats,p," ")} /^[^ ].*\.java:[0-9]+: /{keep=0; for(i=1;i<=n;i++) if(index($0,p[i])) keep=1} keep' "$out/errors"
fi
echo "errors in all: $(grep -c ': error:' "$out/errors")"
rm -rf "$out"

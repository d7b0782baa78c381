#!/bin/bash
# Start the stand-in backend (login, tokens, report sink, room relay) in the foreground on localhost:18080.
# usage: tools/backend.sh [trtc]      (extra settings: JAVA_OPTS="-Dbackend.inbox=...")
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/test-classes/org/jaltavia/stubs/backend/Backend.class ] \
   || [ -n "$(find stubs/host/org/jaltavia/stubs/backend -newer target/test-classes/org/jaltavia/stubs/backend/Backend.class)" ]; then
  mvn -q -B test-compile >&2
fi
if [ ! -f target/test-cp.txt ] || [ pom.xml -nt target/test-cp.txt ] || [ -n "${REBUILD:-}" ]; then
  mvn -q -B dependency:build-classpath \
      -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test -DexcludeTypes=aar >&2
fi
CP=target/test-classes:target/classes:$(cat target/test-cp.txt)
exec java -cp "$CP" -Djava.awt.headless=true -Dbackend.engine="${1:-brtc}" ${JAVA_OPTS:-} \
  org.jaltavia.stubs.backend.Backend

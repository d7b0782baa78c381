#!/bin/bash
# Start the app under Robolectric and run UI steps (the backend must run: tools/backend.sh).
# usage: tools/drive.sh 'STEP;STEP;...' [ActivityClass]   (default LoginActivity)
# steps: type:ID=TEXT (TEXT @sms:PHONE / @captcha:PHONE reads the code the backend sent),
#        click:ID|TEXT (ID#N: the Nth shown view with that id), select:ID=POS|LABEL, scroll:ID=POS, wait:MS, texts, shot:PATH.png, back, launch[:CLASS],
#        prefs:NAME (print stored settings), result:ok[=PATH]|cancel (answer a system dialog / picker),
#        pull:PATH=DEST (copy the app's external files)
set -euo pipefail
cd "$(dirname "$0")/.."
CPF=target/test-cp.txt
if [ ! -f "$CPF" ] || [ -n "${REBUILD:-}" ] || \
   [ -n "$(find pom.xml src stubs tools/driver -newer "$CPF" -type f 2>/dev/null | head -1)" ]; then
  mvn -q -B test-compile >&2
  mvn -q -B dependency:build-classpath \
      -Dmdep.outputFile="$CPF" -Dmdep.includeScope=test -DexcludeTypes=aar >&2
  touch "$CPF"
fi
CP=target/test-classes:target/classes:target/test-aar-classes:$(cat "$CPF")
exec java -cp "$CP" ${JAVA_OPTS:-} -Drobolectric.usePreinstrumentedJars=false -Drobolectric.graphicsMode=NATIVE \
  -Dsteps="${1:-texts}" -Dactivity="${2:-}" \
  org.jaltavia.brtcdemo.drive.Drive

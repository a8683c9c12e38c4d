#!/usr/bin/env bash
# Starts the app on its Android host (Robolectric) against the middleware at ${1:-http://localhost:8080/};
# commands come from standard input (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Dbaseurl="${1:-http://localhost:8080/}" \
    -cp "target/test-classes:target/classes:target/test-libs:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore net.brinotec.wp_iptv.StartApp

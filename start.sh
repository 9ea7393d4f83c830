#!/bin/bash
# Starts the app under Robolectric and sends it the plug-in calls given, as its page would.
# Usage: ./start.sh SECONDS SERVICE ACTION JSON_ARGS [SERVICE ACTION JSON_ARGS ...]
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drbmq_host=127.0.0.1 \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.evvemex.Start "$@"

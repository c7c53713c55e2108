#!/bin/sh
# The start: the stand-in server on 127.0.0.1:8080, then the app from Splash under Robolectric.
set -e
cd "$(dirname "$0")/.."
sh build/setup.sh
mvn -B -q test-compile
GSON=$(mvn -q dependency:build-classpath -Dmdep.includeArtifactIds=gson -Dmdep.outputFile=/dev/stdout)
java -cp "target/test-classes:$GSON" velvirex.stub.StubServer 8080 &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
mvn -B surefire:test -Dtest=StartApp -DtrimStackTrace=false -Dvelvirex.domain=http://127.0.0.1:8080

#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator's window, with the JSR-75 file system registered
# and every http:// request sent to the stand-in server of stubs/server.
#   ./run.sh        start the MIDlet (under xvfb-run where there is no display)
#   ./run.sh test   build and run the tests (the stand-in server runs while they do)
set -euo pipefail
cd "$(dirname "$0")"
PORT="${STANDIN_PORT:-18080}"

java stubs/server/StandInServer.java "$PORT" stubs/server/www &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT

if [ "${1:-}" = "test" ]; then
  mvn -B test -Dstandin.port="$PORT"
  exit
fi

mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -DsocksProxyHost=127.0.0.1 -DsocksProxyPort=9 \
  -cp "target/classes:$(cat target/classpath.txt)" \
  org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem com.veltenia.anyview.Anyview

#!/usr/bin/env bash
# Starts the stand-in client with the mod, as a player runs it: the mod's jar in run/mods/, loaded by the
# loader stand-in, with the sites stand-in on 127.0.0.1:443. Typed lines on standard input drive it (README).
# JAVA_OPTS go to the client's JVM (e.g. -Dvalvario.dev.smoke=true); RUN_DIR picks another game dir.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=$(mkdir -p "${RUN_DIR:-run}" && cd "${RUN_DIR:-run}" && pwd)
if [ ! -f target/valvario-1.0.0.jar ] || [ ! -f stubs/target/classpath.txt ] \
    || [ -n "$(find src stubs/src stubs/vanilla pom.xml stubs/pom.xml -newer target/valvario-1.0.0.jar -type f | head -1)" ]; then
    mvn -q -f stubs install && mvn -q package -DskipTests
fi
mkdir -p "$RUN/mods" "$RUN/logs"
rm -f "$RUN"/mods/valvario-*.jar
cp target/valvario-1.0.0.jar "$RUN/mods/"
STUBS_CP="stubs/target/valvario-stubs-1.0.0.jar:$(cat stubs/target/classpath.txt)"
source stubs/sites.sh
sites_start "$RUN"
trap sites_stop EXIT
# shellcheck disable=SC2086
java $SITES_OPTS ${JAVA_OPTS:-} -Dvalvario.stub.vanilla=stubs/vanilla -cp "$STUBS_CP" \
    dev.valvario.stubs.loader.Launch --gameDir "$RUN"

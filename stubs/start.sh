#!/bin/bash
# Starts the stand-ins for what the launcher talks to, and runs them until stopped (Ctrl+C):
# the update server (UpdateServer.java) serving stubs/www on http://127.0.0.1:8765/
# and the game server (GameServer.java) on 127.0.0.1:43594.
# First builds what stubs/www serves beside client_version.txt: client.jar, the stand-in game client
# (GameClient.java), and jdk11.zip, a stand-in JDK whose bin/java runs this machine's Java.
set -e
cd "$(dirname "$0")"
rm -rf build && mkdir -p build/classes build/jdk/bin
javac -d build/classes GameClient.java
jar --create --file www/client.jar --main-class GameClient -C build/classes .
printf '#!/bin/sh\nexec "%s" "$@"\n' "$(readlink -f "$(command -v java)")" > build/jdk/bin/java
jar --create --no-manifest --file www/jdk11.zip -C build/jdk bin
trap 'kill $(jobs -p) 2>/dev/null' EXIT INT TERM
java GameServer.java &
java UpdateServer.java www &
wait

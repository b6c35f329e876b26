#!/bin/bash
# Builds the client, starts the stand-in servers on 127.0.0.1 and opens MicroEmulator's window
# running unnamed.GameMidlet. The stand-ins stop when the window closes.
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt || exit 1
python3 stubs/qq_server.py 18001 & qq=$!
python3 stubs/game_server.py 16079 & game=$!
trap 'kill $qq $game' EXIT
sleep 1
java -Dqq.server=socket://127.0.0.1:18001 -Dgame.server=127.0.0.1:16079 \
	-Dgame.gateway=http://127.0.0.1:16079/ \
	-cp target/classes:$(cat target/cp.txt) org.microemu.app.Main --appclassloader system unnamed.GameMidlet

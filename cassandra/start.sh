#!/usr/bin/env bash
# Starts the real Cassandra server (cassandra-all from Maven Central) on 127.0.0.1:9042 in the
# background, unless something already answers there, and waits until it takes CQL connections.
set -euo pipefail
cd "$(dirname "$0")"
up() { (exec 3<>/dev/tcp/127.0.0.1/9042) 2>/dev/null; }
up && exit 0
[ -d lib ] || mvn -q -B dependency:copy-dependencies -DoutputDirectory=lib
mkdir -p data
nohup java -Xmx1g -Dcassandra.config="file://$PWD/cassandra.yaml" -Dcassandra.storagedir="$PWD/data" \
  -Dlogback.configurationFile="$PWD/logback.xml" \
  --add-exports java.base/sun.nio.ch=ALL-UNNAMED --add-exports java.base/jdk.internal.ref=ALL-UNNAMED \
  --add-exports java.base/jdk.internal.misc=ALL-UNNAMED \
  --add-opens java.base/java.io=ALL-UNNAMED --add-opens java.base/java.nio=ALL-UNNAMED \
  --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED \
  --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.util.concurrent=ALL-UNNAMED \
  --add-opens java.base/java.util.concurrent.atomic=ALL-UNNAMED --add-opens java.base/java.lang.reflect=ALL-UNNAMED \
  --add-opens java.base/java.net=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED \
  -cp 'lib/*' org.apache.cassandra.service.CassandraDaemon > cassandra.log 2>&1 &
echo $! > cassandra.pid
for _ in $(seq 120); do
  up && exit 0
  kill -0 "$(cat cassandra.pid)" 2>/dev/null || { tail -20 cassandra.log; exit 1; }
  sleep 1
done
echo "Cassandra did not answer on 127.0.0.1:9042; see cassandra/cassandra.log" >&2
exit 1

#!/usr/bin/env bash
# Starts the real HBase and Kafka servers from Maven jars (servers/pom.xml), each in its own JVM, and waits
# until each answers:
#   HBase 2.5.11-hadoop3 standalone master (embedded ZooKeeper on 127.0.0.1:2181, regions in the same JVM)
#   Kafka 2.8.1 broker on 127.0.0.1:9092 with its own ZooKeeper on 127.0.0.1:2182
# Data and logs go to $SERVERS_HOME (default /tmp/lab-servers). Stop them with: servers/start.sh stop
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
home=${SERVERS_HOME:-/tmp/lab-servers}

if [ "${1:-}" = stop ]; then
  # the broker first, while its ZooKeeper still answers, and wait until it has ended; then the others
  if [ -f "$home/kafka.pid" ]; then
    pid=$(cat "$home/kafka.pid"); kill "$pid" 2>/dev/null || true
    for i in $(seq 1 60); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    rm -f "$home/kafka.pid"
  fi
  for p in "$home"/*.pid; do [ -f "$p" ] && kill "$(cat "$p")" 2>/dev/null || true; rm -f "$p"; done
  exit 0
fi

"$0" stop
sleep 2
rm -rf "$home/hbase" "$home/hbase-zookeeper" "$home/kafka-zookeeper" "$home/kafka-logs"
mkdir -p "$home/conf"
mvn -B -q -f "$here/pom.xml" -P hbase dependency:build-classpath -Dmdep.outputFile="$home/hbase-cp.txt"
mvn -B -q -f "$here/pom.xml" -P kafka dependency:build-classpath -Dmdep.outputFile="$home/kafka-cp.txt"

opens=""
for p in java.lang java.lang.invoke java.lang.reflect java.io java.net java.nio java.util java.util.concurrent \
         java.util.concurrent.atomic sun.nio.ch sun.nio.cs sun.security.action sun.util.calendar; do
  opens="$opens --add-opens=java.base/$p=ALL-UNNAMED"
done

cat > "$home/conf/hbase-site.xml" <<EOF
<configuration>
  <property><name>hbase.cluster.distributed</name><value>false</value></property>
  <property><name>hbase.rootdir</name><value>file://$home/hbase</value></property>
  <property><name>hbase.zookeeper.property.dataDir</name><value>$home/hbase-zookeeper</value></property>
  <property><name>hbase.zookeeper.quorum</name><value>127.0.0.1</value></property>
  <property><name>hbase.unsafe.stream.capability.enforce</name><value>false</value></property>
  <property><name>hbase.master.info.port</name><value>-1</value></property>
  <property><name>hbase.regionserver.info.port</name><value>-1</value></property>
  <property><name>hbase.master.hostname</name><value>127.0.0.1</value></property>
  <property><name>hbase.unsafe.regionserver.hostname</name><value>127.0.0.1</value></property>
</configuration>
EOF
printf 'rootLogger.level = info\nrootLogger.appenderRef.out.ref = out\nappender.out.type = Console\nappender.out.name = out\nappender.out.layout.type = PatternLayout\nappender.out.layout.pattern = %%d %%p %%c{1}: %%m%%n\n' > "$home/conf/log4j2.properties"
printf 'log4j.rootLogger=INFO, out\nlog4j.appender.out=org.apache.log4j.ConsoleAppender\nlog4j.appender.out.layout=org.apache.log4j.PatternLayout\nlog4j.appender.out.layout.ConversionPattern=%%d %%p %%c{1}: %%m%%n\n' > "$home/conf/log4j.properties"
cat > "$home/conf/zookeeper.properties" <<EOF
dataDir=$home/kafka-zookeeper
clientPort=2182
clientPortAddress=127.0.0.1
admin.enableServer=false
EOF
cat > "$home/conf/server.properties" <<EOF
broker.id=0
listeners=PLAINTEXT://127.0.0.1:9092
log.dirs=$home/kafka-logs
zookeeper.connect=127.0.0.1:2182
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
EOF

start() { # name, log line that says it answers, java arguments...
  local name=$1 ready=$2; shift 2
  nohup java "$@" > "$home/$name.log" 2>&1 &
  echo $! > "$home/$name.pid"
  for i in $(seq 1 180); do
    if grep -q "$ready" "$home/$name.log"; then echo "$name started"; return 0; fi
    kill -0 "$(cat "$home/$name.pid")" 2>/dev/null || break
    sleep 1
  done
  echo "$name did not start, see $home/$name.log"; tail -20 "$home/$name.log"; return 1
}

start hbase "Master has completed initialization" -Xmx1g $opens --add-exports=java.base/jdk.internal.misc=ALL-UNNAMED \
  -Dorg.apache.hbase.thirdparty.io.netty.tryReflectionSetAccessible=true \
  -cp "$home/conf:$(cat "$home/hbase-cp.txt")" org.apache.hadoop.hbase.master.HMaster start
start kafka-zookeeper "binding to port" -Xmx256m -Dlog4j.configuration="file:$home/conf/log4j.properties" \
  -cp "$(cat "$home/kafka-cp.txt")" org.apache.zookeeper.server.quorum.QuorumPeerMain "$home/conf/zookeeper.properties"
start kafka "\] started" -Xmx512m -Dlog4j.configuration="file:$home/conf/log4j.properties" \
  -cp "$(cat "$home/kafka-cp.txt")" kafka.Kafka "$home/conf/server.properties"

#!/bin/bash
# Starts an ActiveMQ broker (activemq-broker 5.18 from Maven Central) on 127.0.0.1:61616 in the background for the MQ jobs;
# the stand-in com.ibm.mq.jms.MQQueueConnectionFactory hands on to it. Idempotent; run as root.
set -e
PORT=${ACTIVEMQ_PORT:-61616}
DIR=${ACTIVEMQ_DIR:-/var/lib/services-activemq}
up() { (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; }
if up; then echo "ActiveMQ already up on 127.0.0.1:$PORT"; exit 0; fi
command -v javac >/dev/null && command -v mvn >/dev/null || {
	apt-get update -q; DEBIAN_FRONTEND=noninteractive apt-get install -y -q openjdk-17-jdk-headless maven; }
mkdir -p $DIR
if [ ! -d $DIR/lib ]; then
	cat > $DIR/pom.xml <<EOF
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>local</groupId><artifactId>activemq-run</artifactId><version>1</version>
<dependencies><dependency><groupId>org.apache.activemq</groupId><artifactId>activemq-broker</artifactId><version>5.18.6</version></dependency></dependencies>
</project>
EOF
	mvn -B -q -f $DIR/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies -DoutputDirectory=$DIR/lib
fi
cat > $DIR/Broker.java <<EOF
public class Broker {
	public static void main(String[] args) throws Exception {
		org.apache.activemq.broker.BrokerService broker = new org.apache.activemq.broker.BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(args[0]);
		broker.start();
		broker.waitUntilStopped();
	}
}
EOF
cd $DIR
nohup java -cp "lib/*" Broker.java tcp://127.0.0.1:$PORT > $DIR/broker.log 2>&1 &
for i in $(seq 60); do up && { echo "ActiveMQ up on 127.0.0.1:$PORT"; exit 0; }; sleep 0.5; done
echo "ActiveMQ did not start, see $DIR/broker.log" >&2; exit 1

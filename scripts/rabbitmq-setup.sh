#!/bin/bash
# Starts RabbitMQ (Debian rabbitmq-server) on 127.0.0.1:5672 for the 002 RPC server: user mq-user / CHANGE_ME on vhost /,
# queue ESMS; with the management plugin (127.0.0.1:15672) for rabbitmqadmin. Idempotent; run as root.
set -e
command -v rabbitmqctl >/dev/null || { apt-get update -q; DEBIAN_FRONTEND=noninteractive apt-get install -y -q rabbitmq-server; }
printf 'listeners.tcp.default = 127.0.0.1:5672\nmanagement.tcp.ip = 127.0.0.1\n' > /etc/rabbitmq/rabbitmq.conf
rabbitmq-plugins --offline -q enable rabbitmq_management >/dev/null
rabbitmqctl -q status >/dev/null 2>&1 || service rabbitmq-server start
rabbitmqctl -q await_startup --timeout 120
rabbitmqctl -q add_user mq-user CHANGE_ME 2>/dev/null || rabbitmqctl -q change_password mq-user CHANGE_ME
rabbitmqctl -q set_permissions -p / mq-user '.*' '.*' '.*'
for i in $(seq 30); do rabbitmqadmin -q declare queue name=ESMS durable=true && exit 0; sleep 1; done
echo "could not declare queue ESMS" >&2; exit 1

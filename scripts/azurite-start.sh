#!/bin/bash
# Starts azurite's blob service (npm) on 127.0.0.1:10000 in the background, in memory, for AzureBlobBicCallout and
# ProcessAzureBlobFile (connection string UseDevelopmentStorage=true), with a container "services". Idempotent; run as root.
set -e
DIR=${AZURITE_DIR:-/var/lib/services-azurite}
up() { (exec 3<>/dev/tcp/127.0.0.1/10000) 2>/dev/null; }
if ! up; then
	command -v npm >/dev/null && command -v curl >/dev/null || {
		apt-get update -q; DEBIAN_FRONTEND=noninteractive apt-get install -y -q npm curl openssl; }
	command -v azurite-blob >/dev/null || npm install -g --no-fund --no-audit -q azurite
	mkdir -p $DIR && cd $DIR
	nohup azurite-blob --blobHost 127.0.0.1 --inMemoryPersistence --skipApiVersionCheck --disableTelemetry > $DIR/azurite.log 2>&1 &
	for i in $(seq 60); do up && break; sleep 0.5; done
	up || { echo "azurite did not start, see $DIR/azurite.log" >&2; exit 1; }
fi
# the container, by a request signed with the emulator's well-known account key (201 created, 409 already there)
KEY=Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==
D=$(date -u '+%a, %d %b %Y %H:%M:%S GMT')
SIG=$(printf "PUT\n\n\n\n\n\n\n\n\n\n\n\nx-ms-date:$D\nx-ms-version:2019-02-02\n/devstoreaccount1/devstoreaccount1/services\nrestype:container" |
	openssl dgst -sha256 -mac HMAC -macopt hexkey:$(echo $KEY | base64 -d | od -An -tx1 | tr -d ' \n') -binary | base64 -w0)
curl -s -o /dev/null -w "%{http_code}" -X PUT -H "x-ms-date: $D" -H "x-ms-version: 2019-02-02" -H "Content-Length: 0" \
	-H "Authorization: SharedKey devstoreaccount1:$SIG" "http://127.0.0.1:10000/devstoreaccount1/services?restype=container" | grep -qE '201|409'
echo "azurite up on 127.0.0.1:10000, container services"

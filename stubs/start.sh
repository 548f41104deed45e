#!/usr/bin/env bash
# Starts the stub server (server/StubServer.java, JDK only) in the background on 127.0.0.1, port
# $STUB_PORT (18089 unless set; pom.xml points the test JVM's proxy settings at the same port).
# On first run it makes, with keytool, the certificate the server shows for www.googleapis.com and
# the trust store the test JVM is given; both lie in stubs/.run, which git ignores.
set -e
cd "$(dirname "$0")"
PORT=${STUB_PORT:-18089}
PASS=changeit
mkdir -p .run/classes
if [ -f .run/server.pid ]; then kill "$(cat .run/server.pid)" 2>/dev/null || true; rm -f .run/server.pid; fi
if [ ! -f .run/truststore.jks ]; then
  rm -f .run/stub.p12 .run/stub.crt
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.googleapis.com" \
    -ext "SAN=dns:www.googleapis.com" -keystore .run/stub.p12 -storetype PKCS12 -storepass $PASS >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore .run/stub.p12 -storepass $PASS -rfc -file .run/stub.crt >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file .run/stub.crt -keystore .run/truststore.jks -storepass $PASS >/dev/null 2>&1
fi
javac -d .run/classes server/StubServer.java
nohup java -cp .run/classes StubServer "$PORT" data.tsv .run/stub.p12 $PASS > .run/server.log 2>&1 &
echo $! > .run/server.pid
for _ in $(seq 1 50); do
  if (echo > /dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; then echo "stub server on 127.0.0.1:$PORT"; exit 0; fi
  sleep 0.2
done
echo "stub server did not start; see stubs/.run/server.log" >&2
exit 1

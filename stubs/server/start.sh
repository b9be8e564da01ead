#!/usr/bin/env bash
# Stand-in for the app's backend: builds and starts the local server on 127.0.0.1:443
# (SERVER_HOST=127.0.0.N picks another loopback address, so that several checkouts can run one each).
#   stubs/server/start.sh        build, make the certificate and hosts file (once), start, print the JVM options
#   stubs/server/start.sh stop   stop the server this script started
# Everything it makes is under stubs/server/target/: classes, server.p12 (key), trust.p12 (trust
# store for the app's JVM), hosts, server.log, server.pid, data/ (store.json and uploaded media).
set -euo pipefail
DIR="$(cd "$(dirname "$0")" && pwd)"
OUT="$DIR/target"
DATA="${SERVER_DATA:-$OUT/data}"
PASS=changeit
IP="${SERVER_HOST:-127.0.0.1}"
mkdir -p "$OUT/classes" "$DATA"

stop() {
  if [ -f "$OUT/server.pid" ]; then
    pid="$(cat "$OUT/server.pid")"
    if kill -0 "$pid" 2>/dev/null; then kill "$pid"; echo "stopped server $pid"; fi
    rm -f "$OUT/server.pid"
  fi
}
if [ "${1:-}" = "stop" ]; then stop; exit 0; fi

# Every host the app's code and resources name (API, CDN, pages, link prefixes).
HOSTS="app.example service.example social-app.example social.example api.example media-app.example
videoapp.example thumbnails.example pictalk.example media-host.example socialapp.example reactions.app.example
cdn.example cdn.app.example cdnobject.example cdnobject.app.example cdnobject.service.example
cdnobject.media.example cdnobject.photoapp.example cdn.service.example cdn.social.example
cdn.social-app.example cdn.chirpline.example media.example media-cdn.example cdn.assets.example
cdn.audio-assets.example cdn.stickers.example cdn.sampleapp.example cdn.media.example cdn.appmedia.example
links.app.example links.social-app.example links.social.example links.socialapp.example
links.chirpline.example invite.example invite.app.example"

# Build (Gson from the local Maven repository, fetched once if missing).
REPO="${MAVEN_REPO:-$HOME/.m2/repository}"
GSON="$REPO/com/google/code/gson/gson/2.13.1/gson-2.13.1.jar"
if [ ! -f "$GSON" ]; then
  mvn -B -q -Dstyle.color=never dependency:get -Dartifact=com.google.code.gson:gson:2.13.1 -Dmaven.repo.local="$REPO" >/dev/null 2>&1
fi
javac -nowarn -d "$OUT/classes" -cp "$GSON" "$DIR"/src/backend/*.java

# Certificate (once): one key whose subjectAltNames list every host; its certificate goes into
# the trust store the app's JVM is given.
if [ ! -f "$OUT/server.p12" ] || [ ! -f "$OUT/trust.p12" ]; then
  rm -f "$OUT/server.p12" "$OUT/trust.p12" "$OUT/server.crt"
  SAN="dns:localhost,ip:127.0.0.1"
  for h in $HOSTS; do SAN="$SAN,dns:$h"; done
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=app.example" \
    -ext "SAN=$SAN" -keystore "$OUT/server.p12" -storetype PKCS12 -storepass $PASS -keypass $PASS >/dev/null 2>&1
  keytool -exportcert -rfc -alias server -keystore "$OUT/server.p12" -storetype PKCS12 -storepass $PASS -file "$OUT/server.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias server -file "$OUT/server.crt" -keystore "$OUT/trust.p12" -storetype PKCS12 -storepass $PASS >/dev/null 2>&1
fi

# Hosts file for -Djdk.net.hosts.file (the JVM then resolves names from it alone).
{ echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "$IP $h"; done; } > "$OUT/hosts"

# Fonts: the one font the app ships stands in for each font name it downloads.
FONT="$DIR/../../src/main/assets/fonts/BreeSerifRegular.ttf"
if [ -f "$FONT" ]; then
  mkdir -p "$DATA/media/font"
  for f in BreeSerifRegular UbuntuBold UbuntuLight luckiestGuy AmaticSCBold; do
    [ -f "$DATA/media/font/$f.ttf" ] || cp "$FONT" "$DATA/media/font/$f.ttf"
  done
fi

stop
nohup java -cp "$OUT/classes:$GSON" -Dserver.data="$DATA" -Dserver.seed="$DIR/seed" \
  -Dserver.keystore="$OUT/server.p12" -Dserver.keypass=$PASS -Dserver.host="$IP" backend.Server >> "$OUT/server.log" 2>&1 &
echo $! > "$OUT/server.pid"
for i in $(seq 1 50); do
  if curl -sk --max-time 1 --resolve app.example:443:$IP https://app.example/api/profileapi/androidversion >/dev/null 2>&1; then break; fi
  if ! kill -0 "$(cat "$OUT/server.pid")" 2>/dev/null; then echo "server did not start, see $OUT/server.log" >&2; exit 1; fi
  sleep 0.2
done
echo "backend stand-in running (pid $(cat "$OUT/server.pid")), log $OUT/server.log, data $DATA"
echo "JVM options for the app:"
echo "-Djdk.net.hosts.file=$OUT/hosts -Djavax.net.ssl.trustStore=$OUT/trust.p12 -Djavax.net.ssl.trustStorePassword=$PASS -Djavax.net.ssl.trustStoreType=PKCS12"

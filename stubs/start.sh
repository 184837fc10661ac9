#!/bin/bash
# Starts the local stand-ins (Icecast + ezstream stream, HTTPS lookups) in stubs/run/. Stop: kill $(cat stubs/run/*.pid)
set -e
D=$(cd "$(dirname "$0")" && pwd); R=$D/run; P=changeit
H="stream.station.example icecast.station.example itunes.apple.com en.wikipedia.org api.lyrics.ovh"
mkdir -p "$R"; cd "$R"
p=$(cat *.pid 2>/dev/null || true); kill $p 2>/dev/null || true
for x in $p; do while kill -0 $x 2>/dev/null; do sleep 0.2; done; done; rm -f *.pid
rm -rf log cert.pem key.pem icecast.pem lookup.p12 trust.p12 *.mp3; mkdir log; chown icecast2:icecast log
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=stubs -keyout key.pem -out cert.pem \
  -addext "subjectAltName=$(printf 'DNS:%s,' $H)DNS:localhost" 2>/dev/null
cat cert.pem key.pem > icecast.pem; chown icecast2 icecast.pem; chmod 600 icecast.pem key.pem
openssl pkcs12 -export -in cert.pem -inkey key.pem -name lookup -out lookup.p12 -passout pass:$P
J=$(dirname "$(readlink -f "$(which java)")")/..
keytool -importkeystore -srckeystore "$J/lib/security/cacerts" -srcstorepass changeit \
  -destkeystore trust.p12 -deststoretype PKCS12 -deststorepass $P -noprompt >/dev/null 2>&1
keytool -importcert -alias stubs -file cert.pem -keystore trust.p12 -storepass $P -noprompt >/dev/null 2>&1
printf '127.0.0.1 %s\n' $H localhost > hosts
i=0
while IFS=$'\t' read -r a t _; do
  [[ $a == \#* ]] && continue; i=$((i+1))
  sox -V1 -n -r 44100 -c 2 -b 16 -t wav - synth $((6+i)) sine $((220*i)) vol 0.3 | lame --quiet -b 128 --ta "$a" --tt "$t" - $i.mp3
  echo "$R/$i.mp3"
done < "$D/songs.tsv" > songs.m3u
for n in icecast ezstream; do sed "s|@R@|$R|g" "$D/$n.xml" > $n.xml; chmod 600 $n.xml; done
c() { curl -sf -m3 --cacert cert.pem --resolve "$1:127.0.0.1" "https://$1$2"; }
w() { for _ in $(seq 60); do eval "$1" >/dev/null 2>&1 && return; sleep 0.5; done; echo "start.sh: timed out: $1" >&2; exit 1; }
icecast2 -c icecast.xml > icecast.out 2>&1 < /dev/null & echo $! > icecast.pid
w 'curl -sf http://127.0.0.1:8000/status-json.xsl'
ezstream -c ezstream.xml > ezstream.out 2>&1 < /dev/null & echo $! > ezstream.pid
java -Djava.awt.headless=true "$D/Lookup.java" "$D/songs.tsv" lookup.p12 $P > lookup.out 2>&1 < /dev/null & echo $! > lookup.pid
w 'c icecast.station.example:9118 /status-json.xsl | grep -q "\"title\":\"[^\"]* - "'
w 'c stream.station.example:9000 /live | head -c 9999 | wc -c | grep -qx 9999'
w 'c itunes.apple.com:443 /search?term=x | grep -q resultCount'
echo "stand-ins running (pids in $R/*.pid)"

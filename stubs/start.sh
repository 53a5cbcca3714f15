#!/usr/bin/env bash
# Starts the stand-in servers of stubs/src (StubServer and its *Stub handlers) in the background on
# 127.0.0.1:443 and :80, after making their certificate for the names of stubs/hosts when it is
# missing or older than that file; waits until they answer.
set -e
cd "$(dirname "$0")"
mkdir -p target
if [ ! -f target/stubs.p12 ] || [ hosts -nt target/stubs.p12 ]; then
    rm -f target/stubs.p12
    san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' hosts)
    keytool -genkeypair -keystore target/stubs.p12 -storetype PKCS12 -storepass changeit -alias stubs \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs -ext "san=$san" 2>/dev/null
fi
pkill -f 'java -cp target/classes StubServer' && while pgrep -f 'java -cp target/classes StubServer' >/dev/null; do sleep 0.1; done
javac -encoding UTF-8 -d target/classes src/*.java
nohup java -cp target/classes StubServer $(cd src && ls *Stub.java | sed 's/\.java$//') > target/stubs.log 2>&1 3>&- &
for i in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && exit 0
    sleep 0.2
done
cat target/stubs.log
exit 1

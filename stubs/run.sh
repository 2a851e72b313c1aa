# Runs the given command beside the meet.example stand-in (stubs/MeetServer.java) with the meetings
# the tests use, then stops it. The first run makes its self-signed certificate and the trust store
# that pom.xml's surefire settings name, with stubs/hosts pointing meet.example at 127.0.0.1.
set -e
cd "$(dirname "$0")"
if [ ! -f trust.p12 ]; then
  keytool -genkeypair -keystore meet.p12 -storepass bindapw -alias meet -keyalg RSA -validity 3650 \
    -dname CN=meet.example -ext SAN=dns:meet.example
  keytool -exportcert -keystore meet.p12 -storepass bindapw -alias meet |
    keytool -importcert -noprompt -keystore trust.p12 -storepass bindapw -alias meet
fi
java MeetServer.java meet.p12 bindapw eins-zwei-drei-vier:k1:4102444800 schon-lange-vorbei-jetzt:k2:1 &
trap "kill $!" EXIT
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do sleep 0.5; done
cd .. && "$@"

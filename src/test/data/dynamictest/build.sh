#!/bin/sh
# Makes test.jar (signed by a throwaway key, whose certificate is signer.pem) and unsigned.jar from
# Test.java. Run it from this folder after a build has fetched android-all.
set -e
ANDROID=~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
rm -rf classes key.p12
javac --release 8 -cp "$ANDROID" -d classes Test.java
jar cf unsigned.jar -C classes com
keytool -genkeypair -alias signer -keyalg RSA -keysize 2048 -validity 36500 -dname CN=dynamic-test-signer \
  -storetype PKCS12 -keystore key.p12 -storepass changeit
cp unsigned.jar test.jar
jarsigner -keystore key.p12 -storepass changeit test.jar signer
keytool -exportcert -rfc -alias signer -keystore key.p12 -storepass changeit -file signer.pem
rm -rf classes key.p12

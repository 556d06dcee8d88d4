#!/bin/sh
# Starts the DIP name server on TCP port 2506; here the stand-in cern.dip.DipNameServer from stubs/.
exec java -cp "target/classes:target/lib/*" cern.dip.DipNameServer

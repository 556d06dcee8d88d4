#!/bin/sh
# Prints the number of dip/* publications on the DIP name server of HOST, or -1, a tab and a message.
# Usage, from the project root after mvn -B package: ./queryDnsPublicationCount.sh HOST
exec java -cp "target/classes:target/lib/*" cern.dip.nsmon.QueryPublicationCount "$@"

#!/bin/bash
# Builds the library and runs ReadSourceDisk inside the stand-ins (stubs/): a disk image on the
# AHCI board's source port (host 1), its settings, and the board's lspci listing.
# Usage: bash example/run.sh [IMAGE]   (as root; IMAGE: a disk image to use instead of a new one)
set -e
cd "$(dirname "$0")/.."
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
export DALMETIX_DISK_DIR="$PWD/target/example"
rm -rf "$DALMETIX_DISK_DIR" && mkdir -p "$DALMETIX_DISK_DIR"
if [ -n "$1" ]; then
    cp "$1" "$DALMETIX_DISK_DIR/sdb.img"
else
    truncate -s 8M "$DALMETIX_DISK_DIR/sdb.img"
    printf 'Hello, sector 0!' | dd of="$DALMETIX_DISK_DIR/sdb.img" conv=notrunc status=none
fi
printf 'host=1\nvendor=ATA\nmodel=EXAMPLE DISK 8M\nserial=EX-0001\n' > "$DALMETIX_DISK_DIR/sdb.conf"
export LSPCI_LISTING="$DALMETIX_DISK_DIR/lspci.txt"
printf '00:1f.2 SATA controller: 6-port SATA Controller [AHCI mode] (rev 04)\n\tFlags: bus master, 66MHz, medium devsel, latency 0, IRQ 41\n\tMemory at f7e1a000 (32-bit, non-prefetchable) [size=2K]\n\n' > "$LSPCI_LISTING"
bash stubs/sysfs/run.sh java -Djava.library.path=target/native:target/stubs \
    -cp "target/classes:$(cat target/classpath.txt)" example/ReadSourceDisk.java

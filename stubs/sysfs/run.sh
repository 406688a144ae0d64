#!/bin/bash
# Stand-in for the kernel's sysfs (and, via bin/, the board's listings),
# used only by tests and the example. Settings (env):
#   DALMETIX_DISK_DIR  folder of sdX.img images with sdX.conf (host=N, vendor=V)
#   LSPCI_LISTING      file printed by bin/lspci
#   LSUSB_LISTING      file printed by bin/lsusb
# Usage: bash run.sh COMMAND [ARGS...]   (as root)
#        bash run.sh --lay-only          (inside a prepared namespace)
set -e
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PCI=/sys/devices/pci0000:00/0000:00:1f.2

# Lay the stand-in tree for every $DALMETIX_DISK_DIR/sdX.img.
lay_tree() {
    mkdir -p /sys/class/scsi_host /sys/class/scsi_device "$PCI"
    [ -n "$DALMETIX_DISK_DIR" ] || return 0
    local img name host vendor key val
    for img in "$DALMETIX_DISK_DIR"/sd*.img; do
        [ -e "$img" ] || continue
        name="$(basename "$img" .img)"
        host="" vendor=ATA
        if [ -f "$DALMETIX_DISK_DIR/$name.conf" ]; then
            while IFS="=" read -r key val || [ -n "$key" ]; do
                case "$key" in
                    host) host="$val" ;;
                    vendor) vendor="$val" ;;
                esac
            done < "$DALMETIX_DISK_DIR/$name.conf"
        fi
        [ -n "$host" ] || continue
        mkdir -p "/sys/class/scsi_host/host$host/device/target$host:0:0/$host:0:0:0/block/$name"
        mkdir -p "/sys/class/scsi_device/$host:0:0:0/device"
        printf '%-8s\n' "$vendor" > "/sys/class/scsi_device/$host:0:0:0/device/vendor"
        mkdir -p "$PCI/host$host" "$PCI/ata$((host + 1))/host$host"
    done
}

if [ "$1" = "--lay-only" ]; then
    lay_tree
    exit 0
fi

# Step 1: re-exec in a private mount namespace.
if [ -z "$DALMETIX_SYSFS_NS" ]; then
    export DALMETIX_SYSFS_NS=1
    exec unshare -m --propagation private bash "$HERE/run.sh" "$@"
fi

# Step 2: tmpfs over the parts we fake (sysfs refuses mkdir).
mount -t tmpfs tmpfs /sys/class
mount -t tmpfs tmpfs /sys/devices/pci0000:00

# Step 3: lay the tree.
lay_tree

# Step 4: stand-in listings first on PATH, then run the command.
export PATH="$HERE/bin:$PATH"
exec "$@"

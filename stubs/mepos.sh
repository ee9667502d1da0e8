#!/usr/bin/env bash
# Runs CMD beside the stand-in MePOS unit (MePOSDevice.java, a stand-in for the device, not the
# device): starts it on a free loopback port, makes it reachable as the USB serial port described
# "MePOS Brain" too, runs CMD with MEPOS_PORT (the TCP port) and MEPOS_LOG (a copy of what the unit
# prints) exported, and stops what it started. The USB side needs root, for its mount namespace.
#
# Usage: stubs/mepos.sh CMD [ARG...]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
MEPOS_PORT=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
own_log=
[ -n "${MEPOS_LOG:-}" ] || { MEPOS_LOG=$(mktemp); own_log=$MEPOS_LOG; }
export MEPOS_PORT MEPOS_LOG
n=0
while [ -e "/dev/ttyUSB$n" ] || [ -L "/dev/ttyUSB$n" ]; do n=$((n + 1)); done
tty_name="ttyUSB$n"
pids=()
cleanup() {
    for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null || true; done
    rm -f "/dev/$tty_name" $own_log
}
trap cleanup EXIT

java "$here/MePOSDevice.java" &
pids+=($!)
for _ in $(seq 1 300); do
    (exec 3<>"/dev/tcp/127.0.0.1/$MEPOS_PORT") 2>/dev/null && break
    sleep 0.1
done

bridge_out=$(mktemp)
python3 "$here/ptybridge.py" "$MEPOS_PORT" >"$bridge_out" &
pids+=($!)
for _ in $(seq 1 100); do [ -s "$bridge_out" ] && break; sleep 0.1; done
read -r slave device <"$bridge_out"
rm -f "$bridge_out"
ln -s "$slave" "/dev/$tty_name"

# jSerialComm finds serial ports under /sys/class/tty: in a private mount namespace a tmpfs there
# shows CMD one port, this one.
unshare -m --propagation private bash -c '
    set -e
    mount -t tmpfs none /sys/class/tty
    dir=/sys/class/tty/$1
    mkdir -p "$dir/device/driver"
    echo "$2" >"$dir/dev"
    echo "DEVNAME=$1" >"$dir/uevent"
    echo "MePOS Brain" >"$dir/product"
    shift 2
    exec "$@"' mepos "$tty_name" "$device" "$@"

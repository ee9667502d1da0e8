#!/usr/bin/env python3
"""Part of the stand-in MePOS unit (see MePOSDevice.java): joins a pseudo-terminal to the
stand-in's TCP port, so that the unit is reachable as a serial port. It keeps a descriptor of the
slave side open, so the link outlives the port being closed and opened again. It prints the slave's
path and device number, then copies bytes both ways until the TCP side closes.

Usage: ptybridge.py PORT"""
import os
import pty
import select
import socket
import sys
import tty

master, slave = pty.openpty()
tty.setraw(slave)
device = os.fstat(slave).st_rdev
print(os.ttyname(slave), f"{os.major(device)}:{os.minor(device)}", flush=True)
link = socket.create_connection(("127.0.0.1", int(sys.argv[1])))
while True:
    ready, _, _ = select.select([master, link], [], [])
    if master in ready:
        link.sendall(os.read(master, 4096))
    if link in ready:
        data = link.recv(4096)
        if not data:
            break
        os.write(master, data)

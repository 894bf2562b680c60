#!/usr/bin/env python3
# Stand-in of the device, not the device: answers its frames on a pseudo-terminal.
# Usage: python3 stubs/device.py SERIAL; prints the port's path, then serves until stopped.
import os, pty, sys, tty

BLANK = b"\xff" * 16


def frame(cls, id_, payload=b""):
    body = bytes([cls, id_, len(payload) & 0xFF, len(payload) >> 8]) + payload
    ck_a = ck_b = 0
    for x in body:
        ck_a = (ck_a + x) & 0xFF
        ck_b = (ck_b + ck_a) & 0xFF
    return b"\xf1\xd9" + body + bytes([ck_a, ck_b])


def answer(f, state):
    cls, id_, payload = f[2], f[3], f[6:-2]
    nak = frame(0x05, 0x00, f[2:4])
    ack = frame(0x05, 0x01, f[2:4])
    if frame(cls, id_, payload) != f:
        return nak
    if (cls, id_) == (0x0A, 0x0F):
        return frame(0x0A, 0x0F, state["serial"])
    if (cls, id_) == (0x0E, 0x02):
        return frame(0x0E, 0x02, state["key"])
    if (cls, id_) == (0x0E, 0x01) and len(payload) == 16:
        state["key"] = payload
        return ack
    if (cls, id_) == (0x06, 0x09):
        if any(payload[:4]):
            state["key"] = BLANK
        return ack
    return nak


def main():
    state = {"serial": sys.argv[1].encode(), "key": BLANK}
    master, slave = pty.openpty()
    tty.setraw(slave)
    print(os.ttyname(slave), flush=True)
    buf = b""
    while True:
        buf += os.read(master, 1024)
        while True:
            start = buf.find(b"\xf1\xd9")
            if start < 0:
                buf = buf[-1:]
                break
            buf = buf[start:]
            if len(buf) < 6:
                break
            end = 8 + (buf[4] | buf[5] << 8)
            if len(buf) < end:
                break
            os.write(master, answer(buf[:end], state))
            buf = buf[end:]


main()

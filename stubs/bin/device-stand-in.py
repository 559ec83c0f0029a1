#!/usr/bin/env python3
"""STAND-IN for the Android and iOS device tools these machines lack: adb (Android Debug Bridge) and idb
(Facebook's iOS Development Bridge). It is neither: `adb` and `idb` in this folder are links to this script,
which answers as the tool would for the commands Automix sends (a PNG screen for screenshots, device
properties for getprop, JSON for `idb describe`) and appends each call, as one JSON line, to the file of
DEVICE_STAND_IN_LOG (default device-stand-in.log in the working folder). Put this folder on the PATH."""
import json
import os
import struct
import sys
import zlib

SCREEN = (1080, 2340)
PROPS = {"ro.product.manufacturer": "Automix", "ro.product.brand": "automix", "ro.product.model": "Stand-in One",
         "ro.product.device": "standin", "ro.build.version.release": "14", "ro.build.display.id": "STANDIN.240101"}


def png(width, height):
    """A PNG of the device's screen: a gradient, the same for the same size"""
    rows = b"".join(b"\x00" + b"".join(bytes((x * 255 // width, y * 255 // height, 128)) for x in range(width))
                    for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def adb(args):
    if args[:1] == ["-s"]:
        args = args[2:]
    if args == ["devices"]:
        return "List of devices attached\n" + os.environ.get("udid", "emulator-5554") + "\tdevice\n"
    if args == ["exec-out", "screencap", "-p"]:
        return png(SCREEN[0] // 10, SCREEN[1] // 10)
    if args[:1] != ["shell"]:
        raise SystemExit("adb: unknown command " + " ".join(args))
    shell = args[1:]
    if shell[:1] == ["getprop"]:
        return PROPS.get(shell[1], "") + "\n"
    if shell[:2] == ["wm", "size"]:
        return "Physical size: %dx%d\n" % SCREEN
    if shell[:2] == ["dumpsys", "package"]:
        lines = ["    versionCode=42 minSdk=24 targetSdk=34", "    versionName=1.4.2"]
        wanted = shell[shell.index("grep") + 1] if "grep" in shell else ""
        return "".join(line + "\n" for line in lines if wanted in line)
    if shell[:2] == ["am", "start"]:
        return "Starting: Intent { cmp=%s }\n" % shell[-1]
    if shell[:2] == ["pm", "clear"]:
        return "Success\n"
    if shell[:1] in (["input"], ["am"]):
        return ""
    raise SystemExit("adb: unknown shell command " + " ".join(shell))


def idb(args):
    udid = args[args.index("--udid") + 1] if "--udid" in args else os.environ.get("udid", "STANDIN-UDID")
    if args[:1] == ["describe"]:
        return json.dumps({"udid": udid, "name": "Stand-in iPhone", "target_type": "device", "state": "Booted",
                           "os_version": "iOS 17.0", "architecture": "arm64",
                           "screen_dimensions": {"width": 1170, "height": 2532, "density": 3.0,
                                                 "width_points": 390, "height_points": 844}})
    if args[:1] == ["screenshot"]:
        return png(117, 253)
    if args[:2] == ["ui", "describe-all"]:
        return json.dumps([{"AXLabel": "Stand-in screen", "type": "Application",
                            "frame": {"x": 0, "y": 0, "width": 390, "height": 844}}])
    if args[:1] in (["boot"], ["connect"], ["launch"], ["terminate"], ["install"], ["ui"]):
        return ""
    raise SystemExit("idb: unknown command " + " ".join(args))


def main():
    tool = os.path.basename(sys.argv[0])
    args = sys.argv[1:]
    with open(os.environ.get("DEVICE_STAND_IN_LOG", "device-stand-in.log"), "a") as log:
        log.write(json.dumps({"tool": tool, "args": args}) + "\n")
    answer = (adb if tool == "adb" else idb)(args)
    if isinstance(answer, bytes):
        sys.stdout.buffer.write(answer)
    else:
        sys.stdout.write(answer)


if __name__ == "__main__":
    main()

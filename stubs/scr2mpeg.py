#!/usr/bin/env python3
"""STAND-IN for the scr2mpeg.py script that Automix's Scrcpy starts to grab a frame of an Android device's
screen stream (python scr2mpeg.py DEVICE WAIT_SECONDS, printing the path of the PNG it wrote). It is not
that script: it waits, takes the frame with `adb -s DEVICE exec-out screencap -p` (the adb on the PATH),
writes it to a temporary file and prints its path. Copy it into the folder Automix is started in."""
import subprocess
import sys
import tempfile
import time

device, wait = sys.argv[1], float(sys.argv[2])
time.sleep(wait)
frame = subprocess.run(["adb", "-s", device, "exec-out", "screencap", "-p"], check=True, capture_output=True).stdout
with tempfile.NamedTemporaryFile(prefix="scr2mpeg-", suffix=".png", delete=False) as out:
    out.write(frame)
print(out.name)

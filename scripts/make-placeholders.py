#!/usr/bin/env python3
"""Makes the app's placeholder sounds: a short sine tone for each .wav that src/main/res/values/tracks.xml
or a playlist file it names lists."""
import math, os, re, struct, wave

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main")
tracks = open(os.path.join(root, "res", "values", "tracks.xml")).read()
for screen, body in re.findall(r'<string-array name="(Audio\d+)_track_files">(.*?)</string-array>', tracks, re.S):
    names = re.findall(r"<item>(.*?)</item>", body)
    for m3u in [name for name in names if name.endswith(".m3u")]:
        names += [l.strip() for l in open(os.path.join(root, "assets", screen, m3u)) if not l.startswith("#")]
    for n, name in enumerate(names):
        if not name.endswith(".wav"):
            continue
        path = os.path.join(root, "assets", screen, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        freq = 330 + 110 * n + int(screen[-1]) * 20
        with wave.open(path, "wb") as out:
            out.setparams((1, 1, 8000, 0, "NONE", "not compressed"))
            out.writeframes(bytes(int(128 + 60 * math.sin(2 * math.pi * freq * i / 8000)) for i in range(3200)))

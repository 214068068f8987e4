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

# The control images: a solid rounded shape in the control's colour, its word cut out so that it
# stays readable when the app tints the image.
import struct, zlib

FONT = {  # 5x7 capitals, one string of 7 rows of 5 bits per glyph
    "A": "01110100011000111111100011000110001", "E": "11111100001000011110100001000011111",
    "F": "11111100001000011110100001000010000", "H": "10001100011000111111100011000110001",
    "L": "10000100001000010000100001000011111", "N": "10001110011010110011100011000110001",
    "P": "11110100011000111110100001000010000", "R": "11110100011000111110101001001010001",
    "S": "01111100001000001110000010000111110", "T": "11111001000010000100001000010000100",
    "U": "10001100011000110001100011000101110", "V": "10001100011000110001100010101000100",
    "X": "10001100010101000100010101000110001", "Y": "10001100010101000100001000010000100",
    "1": "00100011000010000100001000010001110", " ": "0" * 35,
}
IMAGES = {"ic_play": ("PLAY", (46, 125, 50)), "ic_pause": ("PAUSE", (239, 108, 0)), "ic_prev": ("PREV", (21, 101, 192)),
          "ic_next": ("NEXT", (40, 53, 147)), "ic_shuffle_black_24dp": ("SHUFFLE", (106, 27, 154)),
          "ic_repeat_black_24dp": ("REPEAT", (0, 121, 107)), "ic_repeat_one_black_24dp": ("REPEAT 1", (0, 77, 64)),
          "ic_share_black_24dp": ("SHARE", (173, 20, 87))}
SCALE = 2
for name, (word, colour) in IMAGES.items():
    width, height = len(word) * 6 * SCALE + 6 * SCALE, 11 * SCALE
    rows = []
    for y in range(height):
        row = bytearray([0])
        for x in range(width):
            corner = min(x, width - 1 - x) < SCALE and min(y, height - 1 - y) < SCALE
            gx, gy = x // SCALE - 3, y // SCALE - 2
            letter = word[gx // 6] if 0 <= gx < len(word) * 6 and 0 <= gy < 7 else " "
            cut = gx % 6 < 5 and 0 <= gy < 7 and FONT[letter][gy * 5 + gx % 6] == "1"
            row += bytes(colour) + bytes([0 if corner or cut else 255])
        rows.append(bytes(row))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    png = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b"")
    os.makedirs(os.path.join(root, "res", "drawable"), exist_ok=True)
    with open(os.path.join(root, "res", "drawable", name + ".png"), "wb") as out:
        out.write(png)

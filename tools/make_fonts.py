#!/usr/bin/env python3
# make_fonts.py - builds the game's three outlined bitmap fonts (.gfnt) into
# src/main/resources/: 04b038px.gfnt, fnt_rsnake_8px.gfnt, fnt_dsnake_8px.gfnt.
#
# Source font: X11 "misc-fixed" 5x8, ISO 8859-1 encoding
#   (/usr/share/fonts/X11/misc/5x8-ISO8859-1.pcf.gz, Debian package xfonts-base;
#   install with: apt-get install xfonts-base).
# Licence: the misc-fixed fonts are in the public domain
#   ("Public domain font. Share and enjoy." - see /usr/share/doc/xfonts-base/copyright).
#
# Each glyph is trimmed to its ink columns (digits share one width, space is
# 4 px), given a 1-pixel 8-neighbourhood outline, and all glyphs are packed
# into one RGBA PNG strip. No anti-aliasing: every pixel is ink, outline or
# fully transparent. Pure Python 3 (reads PCF and writes PNG itself, needs
# only the standard library).
#
# .gfnt layout (big-endian, read with java.io.DataInputStream):
#   "GFNT", u8 version=1, u8 ascent, u8 descent, s8 spacing,
#   u8 flags (1 = monospaced, 2 = outlined), s32 colour 0xRRGGBB,
#   u8 nPal + nPal * s32 palette (ink, outline), writeUTF(charMap),
#   N * u8 glyph widths, s32 pngLength, PNG bytes.
#
# Usage: python3 tools/make_fonts.py   (from anywhere)

import gzip
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT_DIR = os.path.join(HERE, "..", "src", "main", "resources")
SOURCE_FONT = "/usr/share/fonts/X11/misc/5x8-ISO8859-1.pcf.gz"

CHARS = " " + "".join(chr(c) for c in range(0x21, 0x7F)) + \
    "".join(chr(c) for c in range(0xA1, 0x100))

SPACE_WIDTH = 4     # width of the (empty) space glyph
SPACING = 1         # extra pixels after each glyph's advance

FONTS = [
    ("04b038px.gfnt", (248, 215, 0), (0, 0, 0)),
    ("fnt_rsnake_8px.gfnt", (183, 211, 168), (21, 26, 19)),
    ("fnt_dsnake_8px.gfnt", (255, 255, 255), (12, 37, 26)),
]

# ---------------------------------------------------------------- PCF reader

PCF_METRICS = 1 << 2
PCF_BITMAPS = 1 << 3
PCF_BDF_ENCODINGS = 1 << 5


def read_pcf(path):
    """Returns (glyphs, ascent, descent); glyphs maps a code point to a list of
    (x, y) ink pixels, x relative to the glyph origin, y relative to the
    baseline (negative = above)."""
    with gzip.open(path, "rb") if path.endswith(".gz") else open(path, "rb") as f:
        data = f.read()
    if data[:4] != b"\x01fcp":
        raise ValueError("not a PCF file: " + path)
    (ntables,) = struct.unpack_from("<I", data, 4)
    tables = {}
    for i in range(ntables):
        ttype, fmt, size, offset = struct.unpack_from("<IIII", data, 8 + 16 * i)
        tables[ttype] = offset

    def table(ttype):
        off = tables[ttype]
        (fmt,) = struct.unpack_from("<I", data, off)
        endian = ">" if fmt & (1 << 2) else "<"
        return off + 4, fmt, endian

    # metrics
    off, fmt, e = table(PCF_METRICS)
    metrics = []
    if fmt & 0x100:  # compressed
        (n,) = struct.unpack_from(e + "H", data, off)
        off += 2
        for i in range(n):
            l, r, w, a, d = (b - 0x80 for b in data[off:off + 5])
            metrics.append((l, r, w, a, d))
            off += 5
    else:
        (n,) = struct.unpack_from(e + "I", data, off)
        off += 4
        for i in range(n):
            l, r, w, a, d, _attr = struct.unpack_from(e + "hhhhhH", data, off)
            metrics.append((l, r, w, a, d))
            off += 12

    # bitmaps
    off, fmt, e = table(PCF_BITMAPS)
    (n,) = struct.unpack_from(e + "I", data, off)
    offsets = struct.unpack_from(e + "%dI" % n, data, off + 4)
    bits_start = off + 4 + 4 * n + 16
    pad = 1 << (fmt & 3)
    msb_bit = bool(fmt & (1 << 3))
    msb_byte = bool(fmt & (1 << 2))
    unit = 1 << ((fmt >> 4) & 3)

    def glyph_pixels(i):
        l, r, w, a, d = metrics[i]
        width, height = r - l, a + d
        row_bytes = ((width + 7) // 8 + pad - 1) // pad * pad
        start = bits_start + offsets[i]
        pix = []
        for y in range(height):
            row = bytearray(data[start + y * row_bytes:start + (y + 1) * row_bytes])
            if unit > 1 and msb_byte != msb_bit:
                for k in range(0, len(row), unit):
                    row[k:k + unit] = row[k:k + unit][::-1]
            for x in range(width):
                b = row[x >> 3]
                bit = (b >> (7 - (x & 7))) & 1 if msb_bit else (b >> (x & 7)) & 1
                if bit:
                    pix.append((x + l, y - a))
        return pix

    # encodings
    off, fmt, e = table(PCF_BDF_ENCODINGS)
    min2, max2, min1, max1, _default = struct.unpack_from(e + "5h", data, off)
    off += 10
    glyphs = {}
    ascent = descent = 0
    for b1 in range(min1, max1 + 1):
        for b2 in range(min2, max2 + 1):
            (idx,) = struct.unpack_from(e + "H", data, off)
            off += 2
            if idx == 0xFFFF:
                continue
            code = (b1 << 8) | b2
            glyphs[code] = glyph_pixels(idx)
            ascent = max(ascent, metrics[idx][3])
            descent = max(descent, metrics[idx][4])
    return glyphs, ascent, descent

# ---------------------------------------------------------------- PNG writer


def png_rgba(width, height, rows):
    """rows: list of bytes objects, 4 * width bytes each (RGBA)."""
    def chunk(tag, body):
        return struct.pack(">I", len(body)) + tag + body + \
            struct.pack(">I", zlib.crc32(tag + body) & 0xFFFFFFFF)
    raw = b"".join(b"\x00" + r for r in rows)
    return (b"\x89PNG\r\n\x1a\n" +
            chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)) +
            chunk(b"IDAT", zlib.compress(raw, 9)) +
            chunk(b"IEND", b""))

# ---------------------------------------------------------------- building


def java_utf(s):
    """Bytes as written by java.io.DataOutputStream.writeUTF."""
    out = bytearray()
    for ch in s:
        c = ord(ch)
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes((0xC0 | (c >> 6), 0x80 | (c & 0x3F)))
        else:
            out += bytes((0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)))
    return struct.pack(">H", len(out)) + bytes(out)


def build_layout():
    """Returns (ascent, descent, widths, cells); cells[i] maps (x, y) in the
    glyph box (y = 0 at the top of the strip) to 1 (ink) or 2 (outline)."""
    src, src_asc, src_desc = read_pcf(SOURCE_FONT)
    missing = [c for c in CHARS if ord(c) not in src]
    if missing:
        raise SystemExit("source font lacks: %r" % "".join(missing))
    ascent, descent = src_asc + 1, src_desc + 1   # + outline row each side

    digit_cols = [x for d in "0123456789" for x, _ in src[ord(d)]]
    digit_range = (min(digit_cols), max(digit_cols))

    widths, cells = [], []
    for ch in CHARS:
        pix = src[ord(ch)]
        if not pix:
            widths.append(SPACE_WIDTH)
            cells.append({})
            continue
        if ch.isdigit():
            x0, x1 = digit_range
        else:
            x0, x1 = min(x for x, _ in pix), max(x for x, _ in pix)
        box = {}
        for x, y in pix:
            box[(x - x0 + 1, y + ascent)] = 1
        for (x, y) in list(box):
            for dx in (-1, 0, 1):
                for dy in (-1, 0, 1):
                    p = (x + dx, y + dy)
                    if p not in box:
                        box[p] = 2
        w = x1 - x0 + 3
        assert all(0 <= x < w and 0 <= y < ascent + descent for x, y in box), ch
        widths.append(w)
        cells.append(box)
    return ascent, descent, widths, cells


def build_font(layout, ink, outline):
    ascent, descent, widths, cells = layout
    height, total = ascent + descent, sum(widths)
    colours = {1: bytes(ink) + b"\xff", 2: bytes(outline) + b"\xff"}
    rows = [bytearray(4 * total) for _ in range(height)]
    x0 = 0
    for w, box in zip(widths, cells):
        for (x, y), v in box.items():
            rows[y][4 * (x0 + x):4 * (x0 + x) + 4] = colours[v]
        x0 += w
    png = png_rgba(total, height, [bytes(r) for r in rows])

    def rgb(c):
        return (c[0] << 16) | (c[1] << 8) | c[2]
    out = bytearray(b"GFNT")
    out += struct.pack(">BBBbB", 1, ascent, descent, SPACING, 2)
    out += struct.pack(">i", rgb(ink))
    out += struct.pack(">B", 2) + struct.pack(">ii", rgb(ink), rgb(outline))
    out += java_utf(CHARS)
    out += bytes(widths)
    out += struct.pack(">i", len(png)) + png
    return bytes(out)


def main():
    layout = build_layout()
    os.makedirs(OUT_DIR, exist_ok=True)
    for name, ink, outline in FONTS:
        path = os.path.normpath(os.path.join(OUT_DIR, name))
        data = build_font(layout, ink, outline)
        with open(path, "wb") as f:
            f.write(data)
        print("%s: %d bytes, %d glyphs, ascent %d, descent %d, widths %d-%d"
              % (path, len(data), len(CHARS), layout[0], layout[1],
                 min(layout[2]), max(layout[2])))


if __name__ == "__main__":
    main()

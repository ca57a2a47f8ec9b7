#!/usr/bin/env python3
# make_properties.py - packs tools/properties.src (readable UTF-8, KEY=value per
# line, # comments, \n = line break) into src/main/resources/properties.txt, the
# file GameScreen.loadProperties reads: pairs (key, value), each written like
# java.io.DataOutputStream.writeUTF (u16 big-endian byte length + modified
# UTF-8), ended by one empty key (00 00). Line breaks are written as CR LF,
# because GameScreen.buildPage drops the character before each LF.
#
# Usage: python3 tools/make_properties.py   (from anywhere; standard library only)

import os
import re
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
SOURCE = os.path.join(HERE, "properties.src")
TARGET = os.path.join(HERE, "..", "src", "main", "resources", "properties.txt")
SUFFIXES = ("_EN", "_FR", "_IT", "_DE", "_ES")
TAGS = ("<mushrooms>", "<ghosts>", "<powerpills>", "<dots>", "<retrofood>",
        "<battlefood>", "<enemy>", "<generator>")


def write_utf(s):
    """The bytes of DataOutputStream.writeUTF(s)."""
    out = bytearray()
    for unit in struct.unpack(">%dH" % (len(s.encode("utf-16-be")) // 2), s.encode("utf-16-be")):
        if 0 < unit < 0x80:
            out.append(unit)
        elif unit < 0x800:                  # also U+0000 -> C0 80
            out += bytes((0xC0 | unit >> 6, 0x80 | unit & 0x3F))
        else:                               # surrogates are encoded one by one
            out += bytes((0xE0 | unit >> 12, 0x80 | unit >> 6 & 0x3F, 0x80 | unit & 0x3F))
    if len(out) > 0xFFFF:
        raise ValueError("string too long for writeUTF: %r..." % s[:40])
    return struct.pack(">H", len(out)) + bytes(out)


def unescape(value):
    return re.sub(r"\\(.)", lambda m: {"n": "\r\n", "\\": "\\"}.get(m.group(1), m.group(0)), value)


def read_source(path):
    entries, seen = [], set()
    with open(path, encoding="utf-8") as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip("\r\n")
            if not line.strip() or line.lstrip().startswith("#"):
                continue
            key, sep, value = line.partition("=")
            key = key.strip()
            if not sep or not key:
                sys.exit("%s:%d: expected KEY=value" % (path, number))
            if key in seen:
                sys.exit("%s:%d: duplicate key %s" % (path, number, key))
            seen.add(key)
            entries.append((key, unescape(value)))
    return entries


def check(entries):
    keys = dict(entries)
    problems = []
    bases = {}
    for key, value in entries:
        bad = [c for c in value if not ("\x20" <= c <= "\xff" or c in "\r\n") or c == "\xa0"]
        if bad:
            problems.append("%s: characters outside Latin-1 / the fonts: %r" % (key, bad))
        if key.endswith("_ML"):
            continue
        if key[-3:] not in SUFFIXES:
            problems.append("%s: no language suffix" % key)
            continue
        bases.setdefault(key[:-3], set()).add(key[-3:])
        for line in value.split("\r\n"):
            if line.startswith("<") and line.endswith(">") and line not in TAGS:
                problems.append("%s: unknown sprite tag %s" % (key, line))
        if key[:-3].endswith("AboutText") and value.count("*") != 1:
            problems.append("%s: needs exactly one *" % key)
    for base, found in sorted(bases.items()):
        if len(found) != len(SUFFIXES):
            problems.append("%s: missing %s" % (base, sorted(set(SUFFIXES) - found)))
    for game in ("DeluxeSnake", "RetroSnake", "BattleSnake"):
        pages = sorted(int(b[len(game):]) for b in bases if re.fullmatch(game + r"\d+", b))
        if not pages or pages != list(range(len(pages))):
            problems.append("%s: help pages must be %s0..n, found %s" % (game, game, pages))
        if game + "AboutText" not in bases:
            problems.append("%sAboutText missing" % game)
    for name in ("M_ENGLISH", "M_FRENCH", "M_ITALIAN", "M_GERMAN", "M_SPANISH"):
        if name + "_ML" not in keys:
            problems.append("%s_ML missing" % name)
    if problems:
        sys.exit("properties.src:\n  " + "\n  ".join(problems))


def main():
    entries = read_source(SOURCE)
    check(entries)
    data = b"".join(write_utf(k) + write_utf(v) for k, v in entries) + write_utf("")
    with open(TARGET, "wb") as f:
        f.write(data)
    print("wrote %s: %d keys, %d bytes" % (os.path.normpath(TARGET), len(entries), len(data)))


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Build the game's data resources into src/main/resources.

Makes:
  levels.bin  - tools/levels/00.txt .. 49.txt packed as entries "00.txt" .. "49.txt"
  audio.dat   - one silent MIDI file (format 0: tempo + End-of-Track) per sound name
  *.png       - flat, one-colour placeholder images

Both archives use the GameScreen.readAudioEntry layout: a directory of entries
(u16 BE name length, name bytes, s32 BE offset, s32 BE length), no count and no
terminator, then the data. The offset counts from the byte after the entry.

Levels are checked first (19x19 cells, one S with room for the snake, every
pellet/power pill reachable with wrap-around). Output is deterministic.
Usage: python3 tools/make_data.py
"""
import os
import struct
import sys
import zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(TOOLS, '..', 'src', 'main', 'resources')
N = 19

SOUNDS = ['click', 'menu', 'deluxe', 'ui_nav', 'ui_sel', 'arp_down', 'r_intro', 'r_dead']

IMAGES = [  # name, width, height, (r, g, b)
    ('deluxesnake.png', 64, 120, (90, 160, 60)),
    ('snake.png', 32, 21, (40, 60, 30)),
    ('battlesnake.png', 128, 128, (200, 60, 200)),
    ('arrows.png', 24, 16, (248, 215, 0)),
    ('menu_icon.png', 8, 8, (248, 215, 0)),
    ('buttons.png', 192, 88, (30, 90, 20)),
    ('options.png', 112, 24, (51, 144, 19)),
    ('menu_bg.png', 128, 6, (0, 49, 15)),
    ('hud.png', 128, 12, (21, 26, 19)),
    ('splash_2.png', 96, 64, (248, 215, 0)),
]


def pack(entries):
    """entries: list of (name, bytes) -> archive bytes."""
    dir_size = sum(2 + len(name) + 8 for name, _ in entries)
    out, data = b'', b''
    for name, blob in entries:
        entry_end = len(out) + 2 + len(name) + 8
        offset = dir_size + len(data) - entry_end
        out += struct.pack('>H', len(name)) + name.encode('ascii')
        out += struct.pack('>ii', offset, len(blob))
        data += blob
    return out + data


def check_level(name, text):
    """Mirror DeluxeSnakeScreen.loadLevel and test that the level is playable."""
    if '\r' in text:
        sys.exit(name + ': CR found (use LF only)')
    cells = [c for c in text if c not in ' \n']
    if len(cells) != N * N:
        sys.exit('%s: %d cells, want %d' % (name, len(cells), N * N))
    g = [cells[y * N:(y + 1) * N] for y in range(N)]
    starts = [(x, y) for y in range(N) for x in range(N) if g[y][x] == 'S']
    if len(starts) != 1:
        sys.exit('%s: %d S cells, want 1' % (name, len(starts)))
    sx, sy = starts[0]
    if sy < 2 or 'X' in (g[sy - 1][sx], g[sy - 2][sx], g[(sy + 1) % N][sx]):
        sys.exit(name + ': no room for the snake at S')
    pills = sum(row.count('O') for row in g)
    if not 1 <= pills <= 4:
        sys.exit('%s: %d power pills' % (name, pills))
    seen, todo = {(sx, sy)}, [(sx, sy)]
    while todo:
        x, y = todo.pop()
        for nx, ny in (((x + 1) % N, y), ((x - 1) % N, y), (x, (y + 1) % N), (x, (y - 1) % N)):
            if g[ny][nx] != 'X' and (nx, ny) not in seen:
                seen.add((nx, ny))
                todo.append((nx, ny))
    for y in range(N):
        for x in range(N):
            if g[y][x] in '.GO' and (x, y) not in seen:
                sys.exit('%s: food at (%d,%d) unreachable' % (name, x, y))


def silent_midi():
    # format 0, one track, 96 ticks per quarter; tempo 120 bpm, End-of-Track after one beat
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
            b'MTrk' + struct.pack('>I', len(track)) + track)


def png(w, h, rgb):
    def chunk(tag, body):
        return struct.pack('>I', len(body)) + tag + body + struct.pack('>I', zlib.crc32(tag + body))
    raw = (b'\x00' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' +
            chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(raw, 9)) +
            chunk(b'IEND', b''))


def write(name, blob):
    with open(os.path.join(RES, name), 'wb') as f:
        f.write(blob)
    print('%-16s %6d bytes' % (name, len(blob)))


def main():
    os.makedirs(RES, exist_ok=True)
    levels = []
    for i in range(50):
        name = '%02d.txt' % i
        with open(os.path.join(TOOLS, 'levels', name), 'rb') as f:
            blob = f.read()
        check_level(name, blob.decode('ascii'))
        levels.append((name, blob))
    write('levels.bin', pack(levels))
    write('audio.dat', pack([(s, silent_midi()) for s in SOUNDS]))
    for name, w, h, rgb in IMAGES:
        write(name, png(w, h, rgb))


if __name__ == '__main__':
    main()

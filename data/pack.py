#!/usr/bin/env python3
"""Builds the game's data from the plain sources in data/ (run: python3 data/pack.py).

Every folder data/<p>/ becomes src/main/resources/<p>.pak (ResourcePack's layout, entries stored
plain). A file x.map.txt becomes the binary map /x.map, spr.txt becomes /spr.spr and /spr.sps, and
any other file is a text entry: a UTF-8 BOM first (loadString drops one character), CR LF line
ends. Then the placeholder PNGs: the table data/art.txt, and a sheet plus its "f" twin for every
sprite in data/m/spr.txt.
"""
import os, struct, zlib

DATA = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(DATA, "..", "src", "main", "resources")


def rows(path):
    """The lines of a source file that are neither blank nor '#' comments."""
    with open(path, encoding="utf-8") as f:
        return [l.rstrip("\n") for l in f if l.strip() and not l.startswith("#")]


def text(path):
    with open(path, encoding="utf-8") as f:
        return "\ufeff" + "".join(l.rstrip("\r\n") + "\r\n" for l in f)


def map_bytes(path):
    """'tile W H', 'key C ground grid [trigger script]' and rows of key characters."""
    keys, grid, size = {}, [], None
    for l in rows(path):
        w = l.split()
        if w[0] == "tile":
            size = int(w[1]), int(w[2])
        elif w[0] == "key":
            keys[w[1]] = w[2:]
        else:
            grid.append(l.strip())
    out = bytearray(struct.pack("bbbb", len(grid[0]), len(grid), *size))
    triggers = []
    for r, line in enumerate(grid):
        assert len(line) == len(grid[0]), path
        for c, ch in enumerate(line):
            k = keys[ch]
            out += struct.pack("bb", int(k[0]), int(k[1]))
            if len(k) > 2:
                triggers.append((r * len(line) + c, k[2].encode()))
    out += struct.pack("b", len(triggers))
    for key, name in triggers:
        out += struct.pack(">hb", key, len(name)) + name
    return bytes(out)


SPR = "type sprite shown kind side width height boxX boxY boxWidth boxHeight speed frames hp mp attack defense level nextExp colour".split()


def sprites():
    return [dict(zip(SPR, l.split())) for l in rows(os.path.join(DATA, "m", "spr.txt"))]


def entries(folder):
    for name in sorted(os.listdir(folder)):
        path = os.path.join(folder, name)
        if name == "spr.txt":
            s = sprites()
            yield "spr.spr", struct.pack(">h", len(s)) + b"".join(
                struct.pack(">16h", *(int(t[k]) for k in SPR[3:19])) for t in s)
            yield "spr.sps", "\ufeff".encode() + "".join(t["sprite"] + "|" + t["shown"] + "|" for t in s).encode()
        elif name.endswith(".map.txt"):
            yield name[:-4], map_bytes(path)
        else:
            yield name, text(path).encode()


def pack(folder, target):
    files = list(entries(folder))
    index = b"".join(struct.pack(">I", len(d)) + n.encode("ascii") + b"\r" for n, d in files)
    body = b"".join(d for n, d in files)
    assert all(len(d) < 32768 for n, d in files)
    with open(target, "wb") as f:
        f.write(struct.pack(">III", 12 + len(index) + len(body), len(index), len(files)) + index + body)


def png(path, w, h, colours, vertical=False):
    """An indexed PNG of flat cells, one per colour, side by side (or stacked)."""
    depth = next(d for d in (1, 2, 4, 8) if len(colours) <= 1 << d)
    cells = len(colours)

    def cell(x, y):
        return min((y * cells // h) if vertical else (x * cells // w), cells - 1)

    raw = bytearray()
    for y in range(h):
        bits = 0
        row = bytearray()
        for x in range(w):
            bits = bits << depth | cell(x, y)
            if (x + 1) * depth % 8 == 0:
                row.append(bits)
                bits = 0
        if w * depth % 8:
            row.append(bits << (8 - w * depth % 8))
        raw += b"\0" + row

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, depth, 3, 0, 0, 0))
                + chunk(b"PLTE", b"".join(bytes.fromhex(c) for c in colours))
                + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def main():
    for name in sorted(os.listdir(DATA)):
        if os.path.isdir(os.path.join(DATA, name)):
            pack(os.path.join(DATA, name), os.path.join(OUT, name + ".pak"))
    for l in rows(os.path.join(DATA, "art.txt")):
        w = l.split()
        vertical = w[3] == "v"
        png(os.path.join(OUT, w[0]), int(w[1]), int(w[2]), w[4:] if vertical else w[3:], vertical)
    for t in sprites():
        for suffix in (".png", "f.png"):
            png(OUT + t["sprite"] + suffix, int(t["width"]) * (int(t["frames"]) + 1), int(t["height"]) * 2, [t["colour"]])


main()

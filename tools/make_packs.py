#!/usr/bin/env python3
"""Writes the game's resource packs in their plainest working form into src/main/resources:
blank art (sheets of transparent frames; fonts of white blocks), short plain strings, the smallest
MIDI clip, and the least level and table data that lets the code run through.
Run from the project root: python3 tools/make_packs.py"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def pack(entries):
    """Container: s32 count, count x s32 end offsets, then each entry (type byte + payload)."""
    ends, pos = [], 0
    for e in entries:
        pos += len(e)
        ends.append(pos)
    return struct.pack('<i', len(entries)) + b''.join(struct.pack('<i', x) for x in ends) + b''.join(entries)


def entry(payload=b'', kind=0):
    return bytes([kind]) + payload


def sheet(modules=40, size=(1, 1), pieces=256, groups=128, sequences=256, palettes=4, color=0x0000):
    """A sheet whose every module is blank (one colour), every group draws one piece and every
    sequence shows record 0."""
    w, h = size
    d = b'\0\0' + struct.pack('<i', 0x2000)
    d += struct.pack('<H', modules) + bytes([w, h]) * modules
    d += struct.pack('<H', pieces) + b''.join(bytes([0, 0, 0, 0]) for _ in range(pieces))
    d += struct.pack('<H', groups) + b''.join(struct.pack('<BBH', 1, 0, g % pieces) for g in range(groups))
    d += bytes([0, 0, w, h]) * groups + bytes(4 * groups)
    d += struct.pack('<H', 1) + bytes([0, 1, 0, 0, 0])
    d += struct.pack('<H', sequences) + struct.pack('<BBH', 1, 0, 0) * sequences
    d += struct.pack('<HBB', 0x5515, palettes, 1) + struct.pack('<H', color) * palettes
    d += struct.pack('<H', 0xFFFF)
    n = w * h
    px = bytes([255]) * (n // 256) + (bytes([n % 256 - 1]) if n % 256 else b'')
    d += (struct.pack('<H', len(px)) + px) * modules
    return d


FONT = sheet(size=(6, 8), color=0xFFFF)   # visible white blocks, so text can be seen


def strings(items):
    """String table: s32 n, n x s32 end offsets, UTF-8 bytes."""
    data = [s.encode('utf-8') for s in items]
    ends, pos = [], 0
    for b in data:
        pos += len(b)
        ends.append(pos)
    return struct.pack('<i', len(items)) + b''.join(struct.pack('<i', x) for x in ends) + b''.join(data)


def typed(kind, rows):
    """Typed array entry: 1 ignored byte, s32 count, then the body of its reader."""
    fmt = {'b': 'B', 'i': 'i', 'h': 'h'}
    if kind in 'bi':                       # flat byte or int array
        return b'\0' + struct.pack('<i', len(rows)) + b''.join(struct.pack('<' + fmt[kind], v & 0xFF if kind == 'b' else v) for v in rows)
    k = kind[0]                            # matrix: rows of s32 len + values
    out = b'\0' + struct.pack('<i', len(rows))
    for r in rows:
        out += struct.pack('<i', len(r)) + b''.join(struct.pack('<' + fmt[k], v & 0xFF if k == 'b' else v) for v in r)
    return out


# The smallest MIDI clip: one short note, then the end of the track.
TRACK = bytes([0x00, 0x90, 0x3C, 0x40, 0x60, 0x80, 0x3C, 0x40, 0x00, 0xFF, 0x2F, 0x00])
MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(TRACK)) + TRACK

# A 1x1 palette PNG with two colours (index 0 transparent).
PNG = bytes.fromhex('89504e470d0a1a0a0000000d494844520000000100000001080300000028cb34bb00000006504c5445000000ffffff'
                    'a5d99fdd0000000174524e530040e6d8660000000a49444154789c636000000002000148afa4710000000049454e44ae426082')


def data_igp():
    """Info viewer data: u16 offset count, u32 offsets, then the entries back to back."""
    text = b''
    ends = []
    for s in (b'1', b'2', b'3', b'A', b'4', b'A', b'L', b'L'):  # item texts 0-2, 4 (item 3), boxes 6-7; each + one dropped byte
        text += s + b'\0'
        ends.append(len(text))
    e0 = struct.pack('<HH', 0, len(text)) + text + struct.pack('<HH', 0, 8) + b''.join(struct.pack('<H', x) for x in ends[:-1])
    glyphs = b''.join(struct.pack('<Bbbbb', c, 0, 0, 1, 1) for c in b'1234AL')
    e1 = struct.pack('<H', len(PNG)) + PNG + struct.pack('<H', len(glyphs)) + glyphs
    img = struct.pack('<H', len(PNG)) + PNG
    entries = [e0, e1, img * 7, img, img, img, img * 2]
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return struct.pack('<H', len(offs)) + b''.join(struct.pack('<I', o) for o in offs) + b''.join(entries)


def main():
    os.makedirs(OUT, exist_ok=True)
    blank = entry(sheet())
    packs = {
        # /0: the shared sheets, one per sprite slot; 13 is the font.
        '0': [entry(FONT) if i == 13 else blank for i in range(86)],
        '5': [blank, blank],
        '6': [blank],
        '23': [entry(strings(['M%d' % i for i in range(48)])),
               entry(strings(['A%d' % i for i in range(99)])),
               entry(strings(['P%d' % i for i in range(350)])),
               entry(strings(['L%d' % i for i in range(16)]))],
        '27': [entry(MIDI, 2) for _ in range(14)],
        '28': [entry(typed('bm', [[-1] * 4 for _ in range(9)])),
               entry(typed('hm', [[1] * 6, [1] * 6])),
               entry(typed('b', [])),
               entry(typed('im', [[0] * 8 for _ in range(22)])),
               entry(typed('b', [])),
               entry(typed('i', [0, 100])), entry(typed('i', [0, 100])), entry(typed('i', [0, 100])),
               entry(typed('im', [[0] * 4 for _ in range(4)])),
               entry(typed('hm', [[0] * 6, [0] * 6]))],
    }
    for name, entries in packs.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(pack(entries))
    with open(os.path.join(OUT, 'dataIGP'), 'wb') as f:
        f.write(data_igp())


if __name__ == '__main__':
    main()

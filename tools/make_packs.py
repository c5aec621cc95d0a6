#!/usr/bin/env python3
"""Writes the game's resource packs in their plainest working form into src/main/resources:
blank art (sheets of transparent frames; fonts of white blocks), short plain strings, the smallest
MIDI clip, and the least level and table data that lets the code run through.
Run from the project root: python3 tools/make_packs.py"""
import math, os, struct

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


def sheet(modules=40, size=(1, 1), pieces=256, groups=128, sequences=256, palettes=4, color=0x0000, frames=1):
    """A sheet whose every module is blank (one colour), every group draws one piece and every
    sequence shows record 0 for the given number of frames."""
    w, h = size
    d = b'\0\0' + struct.pack('<i', 0x2000)
    d += struct.pack('<H', modules) + bytes([w, h]) * modules
    d += struct.pack('<H', pieces) + b''.join(bytes([0, 0, 0, 0]) for _ in range(pieces))
    d += struct.pack('<H', groups) + b''.join(struct.pack('<BBH', 1, 0, g % pieces) for g in range(groups))
    d += bytes([0, 0, w, h]) * groups + bytes(4 * groups)
    d += struct.pack('<H', frames) + bytes([0, 1, 0, 0, 0]) * frames
    d += struct.pack('<H', sequences) + struct.pack('<BBH', frames, 0, 0) * sequences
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


def room(sprite_slots, sounds, music, bits, color=(0, 0, 0)):
    """/25 room entry: sprite list, sound list, music entry, controlBits 0..21 (given as a dict of
    byte -> value, the rest 0), one background colour and no glyph widths."""
    cb = [bits.get(i, 0) & 0xFF for i in range(22)]
    return (bytes([len(sprite_slots)]) + bytes(sprite_slots) + bytes([len(sounds)]) + bytes(sounds)
            + bytes([music & 0xFF]) + bytes(cb) + bytes([1]) + bytes(color) + b'\0\0')


def script(records):
    """Object script (/17 id+2): records of u8 count + count x s16."""
    return b''.join(bytes([len(r)]) + b''.join(struct.pack('<h', v) for v in r) for r in records)


def tile_map(w, h):
    """/17 id and id+1: u8 w, u8 h, w*h tile numbers (all tile 0); then the tile transforms
    (2 bits a cell, all none)."""
    return bytes([w, h]) + bytes(w * h), bytes((w * h + 3) // 4)


def story(triggers):
    """/26 e0, the story script: s8 trigger count, an s16 offset per trigger into the data, then
    per trigger an s8 entry count and its 14-byte entries. triggers: {trigger: [entry, ...]}."""
    count = max(triggers) if triggers else 0
    data, offsets = b'', []
    for t in range(1, count + 1):
        offsets.append(len(data))
        entries = triggers.get(t, [])
        data += bytes([len(entries)]) + b''.join(entries)
    return bytes([count]) + b''.join(struct.pack('<h', o) for o in offsets) + data


def event(step, options=0, text=-1, position=0, style=0, portrait=-1, action=0, target=-1, arg=0, arg2=0,
          tile=(0, 0), saved=0):
    """One 14-byte story entry: the step it runs at (255 any), options (bit 0 advance, bit 2 save
    step, bits 4-5 repeat), the table-2 text (-1 none), its position and style, the portrait actor,
    the action type and its target and arguments, a trigger tile and the saved-step parameter."""
    return struct.pack('<BBhbBbBbBBbbb', step, options, text, position, style, portrait, action,
                       target, arg, arg2, tile[0], tile[1], saved)


# The room list: the HUD sheet 4, the soft keys 5, the box 16, the cursor 6, the panel mark 14
# (pause menu), the arrow 77, the gauge 80 and the badge 81. Room data: the player's figure (cb5)
# and the pet (cb2) on a map (cb12, cb14).
ROOM_SPRITES = [2, 4, 5, 6, 14, 16, 77, 80, 81]
ROOM_BITS = {2: 1, 5: 1, 9: 1, 12: 0, 14: 0, 16: 6, 17: 6, 20: 4, 21: 5}
# The house adds the stage object (cb1) that the pet's menu opens, the clock (cb3), the badge and
# the gauge of the ball (cb7, cb8), the string toy's trail (cb10) and depth sorting (cb15); its
# list adds the speech bubble (7), the string toy's end (45) and its bonus meter (85).
HOUSE_BITS = {**ROOM_BITS, 1: 1, 3: 1, 7: 1, 8: 1, 10: 1, 15: 1}
HOUSE_SPRITES = ROOM_SPRITES + [7, 45, 85]


def main():
    os.makedirs(OUT, exist_ok=True)
    blank = entry(sheet())
    # Opaque one-colour blocks where a player needs to see something: grey floor tiles, orange
    # pets, the white figure (sheet 6).
    tiles = entry(sheet(modules=4, size=(16, 16), palettes=2, color=0x98C6))
    pet = entry(sheet(frames=5, size=(8, 8), color=0xFE00))
    house, house_fx = tile_map(30, 16)
    adoption, adoption_fx = tile_map(13, 12)
    garden, garden_fx = tile_map(13, 12)
    # Room 1: two pets to pick from (command 11: x, y, animation, pet sheet, palette, facing).
    pets = script([[11, 72, 104, 16, 0, 0, 0], [11, 136, 104, 16, 1, 1, 1]])
    # Room 0: the house's objects (command = object number: x, y, part 0's animation), each on a
    # tile of its own, and its zones (200 + n: x, y, width, height in pixels).
    furniture = script([[n, 8 + 16 * tx, 8 + 16 * ty, 0] for n, tx, ty in [
        (13, 12, 5), (14, 14, 5), (16, 16, 5), (17, 20, 5), (19, 22, 5), (22, 24, 5), (24, 26, 5),
        (5, 4, 10), (6, 6, 10), (7, 8, 10), (8, 10, 10), (9, 12, 10), (10, 14, 10), (31, 16, 10),
        (33, 18, 10), (43, 20, 10), (47, 22, 10), (49, 24, 10), (3, 8, 5), (18, 28, 5), (42, 10, 5)]]
        + [[200 + z, 16 * tx, 16 * ty, 16 * w, 16 * h] for z, tx, ty, w, h in [
            (2, 2, 13, 1, 1), (6, 27, 12, 1, 1), (8, 10, 13, 6, 1), (9, 18, 1, 6, 1), (12, 14, 13, 1, 1),
            (13, 22, 13, 1, 1)]]
        # The pet's own spots: the points it walks to (100 + n: x, y) and the zones it picks a
        # cell in (200, 203 .. 205, 207; it also walks to 208 and 209, so those two are six tiles
        # wide): a zone it picks from while standing in it needs a cell two (200 .. 205) or three
        # (207 .. 209) tiles away from any of its own.
        + [[100 + n, 8 + 16 * (8 + 2 * n), 8 + 16 * 8] for n in range(8)]
        # The points that warpHero moves actors[18] to (173 .. 175).
        + [[173 + n, 8 + 16 * tx, 8 + 16 * 3] for n, tx in enumerate((4, 14, 26))]
        + [[200 + z, 16 * tx, 16 * ty, 16 * w, 16 * h] for z, tx, ty, w, h in [
            (0, 24, 7, 2, 2), (3, 2, 2, 2, 2), (4, 6, 2, 2, 2), (5, 10, 2, 2, 2), (7, 1, 7, 6, 2)]])
    # Room 2: one screen with its door back to the house (zone 207) at the top.
    garden_zones = script([[207, 16 * 6, 16 * 1, 16, 16]])
    # Room 3, the catch round: 13 x 20 tiles, its figure at tile (3, 19) where every round starts
    # the view, its pet at tile (6, 10). The round's target points (command 100 + n: x, y in pixels,
    # drawn 8 further; then the unlock flag of commands 123 .. 155): tier 0 picks from 129 .. 134 and
    # 135 .. 140, tier 1 from 141 .. 145 and 146 .. 150, tier 2 from 151 .. 155. Object 33 brings the
    # reward's popup sheet (51).
    round_map, round_fx = tile_map(13, 20)
    targets = script([[33, 8 + 16 * 11, 8 + 16 * 18, 0]] + [[p, 16 * tx, 16 * ty, 0] for p, tx, ty in
                      [(129 + i, 1 + 2 * i, 15) for i in range(6)] + [(135 + i, 1 + 2 * i, 12) for i in range(6)]
                      + [(141 + i, 1 + 2 * i, 9) for i in range(5)] + [(146 + i, 2 + 2 * i, 6) for i in range(5)]
                      + [(151 + i, 2 + 2 * i, 3) for i in range(5)]])
    # The story script's entries, by trigger.
    events = {}
    # Story progress: each entry moves the story one step on and saves that step (options 5, no
    # room to start in). Step 1 runs as the adoption room's last box closes (33), step 2 as the
    # house starts (2); from step 3 on, opening the radial menu on an object or the pet (12) moves
    # it on, but for 26 and 48, which the wipe ends, and 37, whose house texts come on the room's
    # start, a placed object and a picked action, the last of which moves it on.
    events.setdefault(2, []).append(event(2, 5, saved=-1))
    events.setdefault(12, []).extend(event(s, 5, saved=-1) for s in range(3, 73) if s not in (26, 37, 48))
    events.setdefault(33, []).append(event(1, 5, saved=-1))
    # From step 73 to the end the same, but for 73, which the first contest's win moves on by itself
    # (an advance as well would pass over 74), and 77, 92, 105 and 116, which the main menu's Play
    # moves on; 124's entry also keeps the adoption room (1) as the room the next start opens in,
    # where the tutorial names the second pet at 125 (as the room starts, 125's scene stops both
    # pets there) and then leads to the house. The scenes of 103 and 125 (103 as the radial menu
    # opens, 125 as the house starts) take input away until their
    # end, 104 and 126: each shows a text whose closing moves the story on, and the end step runs
    # as that box closes (33). 111's text gives way to the code's own (329) while fewer than six
    # are collected.
    events[12].extend(event(s, 4 if s == 73 else 5, saved=1 if s == 124 else -1)
                      for s in range(73, 125) if s not in (77, 92, 103, 104, 105, 111, 116))
    events[12].extend([event(103, 5, text=304, style=1, saved=-1), event(111, 5, text=305, style=1, saved=-1)])
    events[2].append(event(125, 5, text=303, style=1, saved=-1))
    events.setdefault(3, []).append(event(125))
    events[33].extend([event(104, 5, saved=-1), event(126)])
    # Trigger 34 has no entries, but the script reaches it: at step 38 an idle trigger 6 is sent on
    # as trigger 34.
    events.setdefault(34, [])
    # House play, at step 37: a text box when the house starts (trigger 2) and when a carried
    # object is placed (21); a dialog of speaker 1 (style byte 2 << 3 | 1), which plays its sound,
    # when an action is picked (29), which moves the story on.
    for trigger, text, style, options in [(2, 300, 1, 0), (29, 301, 17, 5), (21, 302, 1, 0)]:
        events.setdefault(trigger, []).append(event(37, options, text=text, style=style, saved=-1))
    packs = {
        # /0: the shared sheets, one per sprite slot; 13 is the font.
        '0': [entry(FONT) if i == 13 else blank for i in range(86)],
        # /1 .. /4: the pets' sheets (the pets start on a random frame of five).
        '1': [pet], '2': [pet], '3': [pet], '4': [pet],
        '5': [blank, blank],
        '6': [blank],
        '7': [blank], '8': [blank], '9': [entry(sheet(size=(6, 6), color=0xFFFF))], '10': [blank], '11': [blank, blank],
        # /12: the contest sheets (back, floor, dial, balls, bar, loop).
        '12': [blank] * 6,
        '13': [blank], '16': [blank],
        # /17: the house map (0 .. 2), the adoption room's map (3 .. 5), room 2's map (6 .. 8),
        # the catch round's map (9 .. 11).
        '17': [entry(house), entry(house_fx), entry(furniture),
               entry(adoption), entry(adoption_fx), entry(pets),
               entry(garden), entry(garden_fx), entry(garden_zones),
               entry(round_map), entry(round_fx), entry(targets)],
        '18': [tiles], '19': [tiles], '20': [tiles], '21': [tiles],
        # /22: the collision maps, every cell free.
        '22': [entry(b'\xff' * (30 * 16)), entry(b'\xff' * (13 * 12)), entry(b'\xff' * (13 * 12)),
               entry(b'\xff' * (13 * 20))],
        '24': [entry(b''.join(struct.pack('<i', round(256 * math.sin(2 * math.pi * k / 256))) for k in range(256))),
               entry(bytes(4 * 256))],
        '25': [entry(room(HOUSE_SPRITES, [1, 12], 1, HOUSE_BITS)),
               entry(room(ROOM_SPRITES, [1], 1, {**ROOM_BITS, 12: 3, 14: 1})),
               # Room 2: the house's list, its map and collision map 2, the pet at tile (4, 8).
               entry(room(ROOM_SPRITES, [1], 1, {**ROOM_BITS, 12: 6, 14: 2, 20: 4, 21: 8})),
               # Room 3: the round's pets 2, the HUD 4, the soft keys 5, the catch effect 11, the
               # pause panel 14, the box 16, the header icons 65, the view frame 66, the countdown
               # font 73 and the arrow 77; the round's sounds.
               entry(room([2, 4, 5, 11, 14, 16, 65, 66, 73, 77], [2, 8, 9], -1,
                          {2: 1, 5: 1, 12: 9, 14: 3, 16: 3, 17: 19, 20: 6, 21: 10}))],
        # /26: the story script.
        '26': [entry(story(events))],
        '23': [entry(strings(['M%d' % i for i in range(48)])),
               entry(strings(['A%d' % i for i in range(99)])),
               # Play strings, up to the memory game's result texts 354 .. 356; 28 is the pet's
               # default name, as long as the name entry's 5 places.
               entry(strings(['PET28' if i == 28 else 'P%d' % i for i in range(357)])),
               entry(strings(['L%d' % i for i in range(16)]))],
        '27': [entry(MIDI, 2) for _ in range(14)],
        '29': [blank, blank, entry(FONT)] + [blank] * 6,
        # /28 e0: the multi-tap rows of keys 2 .. 9 and the row of '*' and '#' (its first entry is
        # what the clear key writes).
        '28': [entry(typed('bm', [[ord(c) for c in r] + [-1] * (4 - len(r)) for r in
                                  ['ABC', 'DEF', 'GHI', 'JKL', 'MNO', 'PQRS', 'TUV', 'WXYZ', ' ']])),
               # e1: the contest limits by difficulty, easy row 0, the others row 1 (race and
               # memory wins in 0 and 1, both together in 5).
               entry(typed('hm', [[300, 300, 0, 0, 0, 600], [850, 910, 0, 0, 0, 1760]])),
               entry(typed('b', [])),
               entry(typed('im', [[0] * 8 for _ in range(22)])),
               entry(typed('b', [])),
               # e5 .. e7: the race tracks by difficulty, pairs of event type and distance (2 a
               # dodge, 4 a wider dodge, 1 a jump, 6 a key sequence) ending on the finish (9); each
               # has the points that its difficulty's win asks for.
               entry(typed('i', [2, 120, 2, 200, 9, 280])),
               entry(typed('i', [1, 200, 2, 400, 4, 600, 6, 800, 6, 1000, 9, 1200])),
               entry(typed('i', sum([[6, 200 * k] for k in range(1, 11)], []) + [9, 2200])),
               # e8: the shop's prices in coins, a row per category (2, 2, 4 and 1 items); all but
               # the last are within a new game's 150 coins.
               entry(typed('im', [[20, 40], [30, 60], [10, 10, 10, 10], [200]])),
               entry(typed('hm', [[0] * 6, [0] * 6]))],
    }
    for name, entries in packs.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(pack(entries))
    with open(os.path.join(OUT, 'dataIGP'), 'wb') as f:
        f.write(data_igp())


if __name__ == '__main__':
    main()

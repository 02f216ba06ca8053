#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources (Python 3, standard library only).

Run from the project's root:  python3 tools/resources.py
Writes every resource except /a.bin, /loding.sprite, /loding.img and the animation sheets of
GameCanvas.imageNames, which tools/sprites.py writes. Every image is a blank placeholder PNG (one flat
colour, or transparent, with at most a 1 px outline); every glyph is a placeholder box, no text.
"""
import os
import struct
import zlib

# Scripted scenes of the story chapters, per /c.bin entry (story mode owns this table).
# entry -> list of cutscenes; cutscene = (length in frames, [(spawn index, [keyframe, ...]), ...]);
# keyframe = (byte0, animation, byte2, x, y, flags): 8 bytes as GameCanvas.parseCutscenes copies them.
# Story stages 1..5 (GameData.levelTable column 2): the exclamation mark (spawn 1) pops up over
# player 2's head (x 280 = cameraX 120 + 160) at the start of the chapter's dialogue. Byte 0 = the
# frame the keyframe is reached (Actor.updateScripted); flags 1 flip, 4 remove.
CUTSCENES = {s: [(40, [(1, [(0, 0, 0, 280, 168, 0), (8, 0, 0, 280, 184, 0), (36, 0, 0, 280, 184, 4)])])]
             for s in range(1, 6)}

# Entities (spawn points) per /c.bin entry: (type, pose, flags, x, y, depth, (rx, ry, rw, rh)).
# Record layout read by parseLevelTable and Actor.load: u16 L=16, u8 type, u8 pose, 4-byte flags
# (only the low 16 bits are kept), s16 x, s16 y, s16 depth, s16 x4 spawn rect.
# Story stages 1..5: spawn 0 the story director (type 50, no sheet; flag 0x10 always spawned, drawn
# last), spawn 1 the exclamation mark of the cutscene (type 42; flag 4, made only by the cutscene).
ENTITIES = {s: [(50, 0, 0x10, 0, 0, 1000, (0, 0, 0, 0)), (42, 0, 4, 280, 184, 40, (0, 0, 0, 0))]
            for s in range(1, 6)}

# Stage tables of GameData: how many /c.bin entries, which backgrounds (bg index b gives /bg_<b+1>.img)
# and which portrait slots (slot s gives /touxiang0<s+1>.img) they can name. The story names stages
# 1..5 (levelTable column 2), the other fights stageIds 9..14; backgrounds and heroes are 0..5.
CBIN_ENTRIES = 15
BACKGROUNDS = range(0, 6)
PORTRAITS = range(0, 6)

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Texts each glyph file must hold: one more than the highest index the code reads.
FONT_TEXTS = {'loadingfont.bin': 86, 'menufont.bin': 69, 'gamefont.bin': 121}
GLYPHS_PER_TEXT = 4

STRING_COUNT = 392
LOADING_TIPS = 10  # strings[391]: the count the loaders draw a random loading tip from

MUSIC = ['game_cg', 'game_menu', 'game_win', 'game_lost', 'heroselect', 'lv1', 'lv2', 'lv3', 'lv4']
SOUNDS = ['atk', 'ding', 'Subatk', 'MenuChoose', 'OKChoose']

# Plain images: name -> (width, height, kind). kind 'solid' = flat colour, 'box' = flat colour with a
# 1 px outline, 'frame' = transparent with a 1 px outline (overlays drawn over other parts).
# The sizes follow the drawing code in GameCanvas (positions in comments are destination x,y).
IMAGES = {
    # start-up, loadImages
    'eventbox': (196, 60, 'box'),           # message box at (rects[9] x - 18, y): 160x60 box + 2 x 18
    'menubackground': (240, 320, 'solid'),  # full screen at (0,0)
    'Loginbar': (8, 6, 'solid'),            # loading bar tile, 160 px bar at (25,213)
    'CommdStr': (30, 64, 'box'),            # soft-key labels: GameData.commandRects, 4 x 30x16
    'CommdBack': (120, 24, 'box'),          # two soft-key bars: left and right half (<= 127 px each)
    'PropsCommd': (24, 7, 'box'),           # region (19,2,5,5) in the HUD; page separator
    'numpage': (60, 8, 'box'),              # page digits: 10 x 6x8
    'loadNum': (100, 16, 'box'),            # loading percent digits: 10 x 10x16
    'loadCommon': (33, 16, 'box'),          # regions (0,0,15,16) and (15,11,18,5)
    'duquzhong': (162, 20, 'box'),          # loading caption at (39,0)
    'optionvoice': (112, 80, 'box'),        # volume: 8 cells of 14x40, empty row y 0, filled row y 40
    'title': (240, 320, 'solid'),           # centred at (120,160)
    # sound prompt, results dialog
    'issound': (220, 200, 'box'),           # centred at (120,160), prompt text at y 235
    'overwin': (200, 100, 'box'),           # centred at (120,110)
    # menu loading
    'renyijian': (120, 16, 'box'),          # "any key" at (120,280), top centre
    'mainmenustr': (120, 96, 'box'),        # 6 stacked captions of 120x16 at (120,281)
    'heroface_wutai': (230, 100, 'box'),    # hero-select stage at (5,180)
    'Light_back': (56, 60, 'frame'),        # at (92,92)
    'Light_back_lift': (77, 60, 'frame'),   # at (19,89), mirrored at (144,89)
    'Light_Front': (104, 40, 'frame'),      # at (68,150)
    'Light_Front_lift': (21, 48, 'frame'),  # at (21,132), mirrored at (42,132)
    'Light_Main': (84, 60, 'frame'),        # at (78,118)
    'choosejiantou': (21, 30, 'box'),       # side arrows at (7,95), mirrored at (212,95)
    'headtop_herochoosebar': (162, 24, 'box'),  # at (39,3)
    'modechoose': (220, 290, 'box'),        # menu panel at (10,15)
    'modechoose_cloud': (118, 45, 'box'),   # mode rows at (61, 80 + 61 a), 3 rows
    'modechoose_str': (82, 24, 'box'),      # title at (79,22)
    'option_music': (120, 24, 'box'),       # at (120,70), top centre
    'optionVibration': (120, 24, 'box'),    # at (120,170), top centre
    'optionVibration_icon': (59, 42, 'box'),  # regions (0,0,38,42) and (38,0,21,42)
    'kuangzi': (48, 50, 'frame'),           # selection frame at (62,207) or (131,207)
    'optionjiantou': (16, 16, 'box'),       # header arrows, mirrored copy; corner of the story scenes
    'option_shezhi': (64, 24, 'box'),       # settings title at (88,19)
    'Top_help': (58, 24, 'box'),            # help title at (91,19)
    'top_about': (58, 24, 'box'),           # about title at (91,19)
    'chooseusericon': (62, 31, 'frame'),    # 2 tiles of 31x31 side by side; whole at (89,54)
    'chooseplayname': (80, 96, 'box'),      # hero names: GameData.labelRects, 6 x 80x16
    'paizi': (100, 26, 'box'),              # name plate centred at (120,297)
    'mainmodeback': (140, 30, 'box'),       # main-menu bar at (120,270), top centre
    'LowerMenuStr': (160, 60, 'box'),       # mode labels: GameData.spriteRects, 3 x 80x20, lit copy at x + 80
    'title_01': (130, 40, 'box'),           # slides in to (110,302), bottom left
    'title_02': (110, 40, 'box'),           # slides in to (0,302), bottom left
    'LOGO': (200, 100, 'box'),              # slides down to (124,20), top centre
    'titlemenu': (240, 320, 'solid'),       # title/menu backdrop centred; getRGB of its full size
    'jqback': (120, 320, 'solid'),          # story background, tiled across 240
    'touming': (240, 12, 'box'),            # text-box cap at y 211, rotated copy at the bottom
    'jqds_01': (184, 141, 'box'),           # story picture, clip (16,59,184,141)
    'jqds_02': (184, 141, 'box'),
    'jqds_03': (46, 47, 'box'),             # tiled over the same clip
    'sj': (30, 20, 'box'),                  # soft-key ornaments right-anchored at (53,285) and at (190,285)
    # results and rating
    'Num03': (140, 18, 'box'),              # timer digits: 10 x 14x18, centred at (121,29)
    'pingfen': (58, 24, 'box'),             # rating title at (91,20)
    'pingfenxx': (50, 50, 'box'),           # 2x2 cells of 25x25
    'pingfenzi': (132, 60, 'box'),          # 3 stacked row labels of 132x20 at (54, 74 + 48 r)
    # level, HUD (loadHudImages)
    'Hp01': (67, 8, 'box'),                 # health fill, at (42,13) and mirrored at (131,13)
    'Hp02': (67, 8, 'box'),                 # health back; its width is the bar width
    'Tp': (76, 6, 'box'),                   # power gauge at (21,291)
    'Tp1': (76, 6, 'box'),                  # power gauge at (143,291)
    'Num01': (80, 10, 'box'),               # score digits: 10 x 8x10, centred at (32,296), (208,296)
    'Num02': (80, 10, 'box'),               # lit score digits
    'Num04': (100, 14, 'box'),              # combo digits: 10 x 10x14 at (10,81)
    'gamepropsicon': (100, 20, 'box'),      # 5 prop cells of 20x20
    'winicon': (72, 12, 'box'),             # 6 round-win cells of 12x12 (one per hero)
    'menu': (24, 16, 'box'),                # blinking corner icon, bottom right
    'img_Score_number': (120, 16, 'box'),   # results digits: 10 x 12x16
    'gamemenuback': (150, 220, 'box'),      # pause panel at (130 - menuScrollX, 68), top centre
    'gamemenuStrback': (100, 32, 'box'),    # selected row at y 118 + 38 b
    'gamemenuStrback_1': (100, 32, 'box'),  # other rows
    'gamemenuStr1': (75, 80, 'box'),        # 4 selected captions of 75x20
    'gamemenuStr2': (69, 76, 'box'),        # 4 captions of 69x19
    'helpTrainingBack': (220, 120, 'box'),  # training help background
    'duihuabox': (20, 20, 'box'),           # dialogue box corner (transforms 0, 2, 3, 6)
    'speakwait': (10, 8, 'box'),            # "more" marker, bottom right of the dialogue box
}


def built_images():
    """The name-built families for every index the stage tables can give."""
    out = {}
    for b in BACKGROUNDS:
        n = b + 1
        out['bg_%d' % n] = (480, 320, 'solid')              # arena; cameraX = (w - 240) / 2
        if b != 2:
            out['level0%dback' % n] = (300, 320, 'solid')   # far layer at -cameraX / 4
        if b == 3:
            out['level0%dback_1' % n] = (302, 320, 'solid')  # mid layer at (116 - cameraX) / 2
    for s in PORTRAITS:
        out['touxiang0%d' % (s + 1)] = (64, 64, 'box')     # dialogue portraits
    return out


def colour(name, kind):
    """A flat colour per image, from a hash of its name; backgrounds darker."""
    h = zlib.crc32(name.encode())
    r, g, b = 64 + (h & 127), 64 + ((h >> 8) & 127), 64 + ((h >> 16) & 127)
    if kind == 'solid':
        r, g, b = r // 2, g // 2, b // 2
    return r, g, b


def png(w, h, kind, rgb):
    """Indexed PNG: index 0 fill (transparent for 'frame'), index 1 outline."""
    line = (rgb[0] // 2, rgb[1] // 2, rgb[2] // 2)
    rows = []
    for y in range(h):
        if kind == 'solid':
            row = bytes(w)
        elif y == 0 or y == h - 1:
            row = b'\x01' * w
        else:
            row = b'\x01' + bytes(w - 2) + b'\x01' if w > 1 else b'\x01'
        rows.append(b'\x00' + row)

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))

    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    data += chunk(b'PLTE', bytes(rgb) + bytes(line))
    if kind == 'frame':
        data += chunk(b'tRNS', b'\x00')
    data += chunk(b'IDAT', zlib.compress(b''.join(rows), 9))
    return data + chunk(b'IEND', b'')


def glyph_file(count):
    """s16 text count, then per text: s8 glyph count, 18 bytes per 12x12 glyph (row-major, MSB first)."""
    bits = 0
    for r in range(12):
        for c in range(12):
            if 1 <= r <= 10 and 1 <= c <= 10:
                bits |= 1 << (143 - (12 * r + c))
    glyph = bits.to_bytes(18, 'big')
    text = struct.pack('>b', GLYPHS_PER_TEXT) + glyph * GLYPHS_PER_TEXT
    return struct.pack('>h', count) + text * count


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def strings_file():
    values = ['s%d' % i for i in range(STRING_COUNT)]
    values[391] = str(LOADING_TIPS)
    return struct.pack('>H', len(values)) + b''.join(utf(v) for v in values)


def level_entry(index):
    """One /c.bin entry: u16 entity count, the entity records, s8 cutscene count, the cutscenes."""
    ents = ENTITIES.get(index, [])
    out = struct.pack('>H', len(ents))
    for (etype, pose, flags, x, y, depth, rect) in ents:
        out += struct.pack('>HBBihhh4h', 16, etype, pose, flags, x, y, depth, *rect)
    scenes = CUTSCENES.get(index, [])
    out += struct.pack('>b', len(scenes))
    for (length, actors) in scenes:
        out += struct.pack('>hb', length, len(actors))
        for (spawn, keys) in actors:
            out += struct.pack('>hb', spawn, len(keys))
            for (b0, anim, b2, x, y, flags) in keys:
                out += struct.pack('>BBBhhB', b0, anim, b2, x, y, flags)
    return out


def container(entries):
    """u16 count, count x u32 end offset (relative to the data area), then the data."""
    ends, pos = [], 0
    for e in entries:
        pos += len(e)
        ends.append(pos)
    return struct.pack('>H', len(entries)) + b''.join(struct.pack('>I', e) for e in ends) + b''.join(entries)


def midi():
    """Standard MIDI file, format 0, one silent track of 2 s (tempo 500000 us per 96-tick beat)."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def wav():
    """PCM WAV, 8000 Hz, 16-bit mono, 20 ms of silence."""
    samples = bytes(320)
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 16000, 2, 16)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(samples)) + samples
    return b'RIFF' + struct.pack('<I', len(body)) + body


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    images = dict(IMAGES)
    images.update(built_images())
    for name, (w, h, kind) in sorted(images.items()):
        write(name + '.img', png(w, h, kind, colour(name, kind)))
    for name, count in FONT_TEXTS.items():
        write(name, glyph_file(count))
    write('s.bin', strings_file())
    write('c.bin', container([level_entry(i) for i in range(CBIN_ENTRIES)]))
    for name in MUSIC:
        write(name + '.mid', midi())
    for name in SOUNDS:
        write(name + '.wav', wav())
    print('%d images, %d c.bin entries written to %s' % (len(images), CBIN_ENTRIES, os.path.normpath(OUT)))


if __name__ == '__main__':
    main()

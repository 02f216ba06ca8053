#!/usr/bin/env python3
"""Writes the sprite resources into src/main/resources: /a.bin (51 sprite definitions),
/loding.sprite + /loding.img (the loading animation) and one blank placeholder sheet PNG for each
of the 50 names of GameCanvas.imageNames. Python 3 stdlib only. Run: python3 tools/sprites.py

Sprite body (an own a.bin entry after its u16 length; loding.sprite = u16 length + one body),
big-endian:
  s32 index, u8 animCount, per anim: u8 flags (bit0 loop), u8 frameCount, per frame:
  s16 srcX, srcY, w, h, anchorX, anchorY, u8 ticks, u8 boxCount,
  per box: u8 kind (0 body, 1 attack), s16 x, y, w, h (relative to the anchor, unflipped).
Placeholder sheets: one flat colour per sheet, every frame a filled rectangle with a 1px outline,
laid out one animation per row.
"""
import colorsys
import os
import struct
import zlib

# Hero poses (sprites 0..5); the pose index is the position in the list.
# (name, loop, frame count, ticks per frame, indexes of the frames that carry the attack box)
HERO_POSES = [
    ("stand", True, 4, 4, ()),
    ("walk", True, 6, 3, ()),
    ("walk back", True, 6, 3, ()),
    ("jump", False, 5, 3, ()),
    ("guard", True, 1, 4, ()),
    ("light attack", False, 3, 3, (1,)),
    ("heavy attack", False, 5, 3, (2,)),
    ("special", False, 6, 3, (3,)),
    ("hurt", False, 3, 3, ()),
    ("KO", False, 5, 4, ()),
    ("win", False, 4, 5, ()),
    ("entry", False, 4, 5, ()),
]
HERO_FRAME = (48, 80, 24, 80)           # w, h, anchorX, anchorY (feet centre)
HERO_BODY = (0, -16, -76, 32, 76)       # kind, x, y, w, h relative to the anchor
HERO_ATTACK = (1, 8, -56, 36, 16)       # in front when facing right (unflipped)

IMAGE_NAMES = [
    "hero01.img", "hero02.img", "hero03.img", "hero04.img", "hero05.img", "hero06.img",
    "hero01_skill.img", "hero02_skill.img", "hero03_skill.img", "hero04_skill.img", "hero05_skill.img",
    "niao2.img", "hudie.img", "tongquetaidonghua.img", "anniu.img", "word.img", "light.img", "/Ui01.img",
    "/duihua.img", "/huaban.img", "lian.img", "shandian.img", "propsbing.img", "props_BOoTime.img",
    "niao002.img", "pubu.img", "shuitan.img", "back2hua.img", "songshu.img", "bg3guang.img", "bg3cao.img",
    "propsdian.img", "propsshi.img", "propszhadan.img", "propshp.img", "heroface.img", "hero01_select.img",
    "hero02_select.img", "hero03_select.img", "hero04_select.img", "hero05_select.img", "hero06_select.img",
    "tanhao.img", "dianshi.img", "pingfenzimu.img", "Asuka.img", "bg1yanjing.img", "bg1zhuzi.img",
    "Gourd.img", "shanhu.img",
]
ENTRY_COUNT = 51    # one per imageNames slot plus slot 50 (no sheet, mask 0)

# Sheets loaded by stage mask (every stage) rather than forced by the loaders: decorations and light.
ALL_STAGES = -1
STAGE_SHEETS = [11, 12, 13, 16, 19, 21, 24, 25, 26, 27, 28, 29, 30, 45, 46, 47, 48, 49]
# Sheets drawn as an outline only, so what is drawn inside them stays visible (the TV frame).
OUTLINE_SHEETS = [43]


def frames(n, w, h, ax, ay, ticks, boxes=()):
    return [(w, h, ax, ay, ticks, tuple(boxes)) for _ in range(n)]


def hero():
    anims = []
    for name, loop, n, ticks, attack in HERO_POSES:
        w, h, ax, ay = HERO_FRAME
        anims.append((loop, [(w, h, ax, ay, ticks, (HERO_BODY,) + ((HERO_ATTACK,) if f in attack else ()))
                             for f in range(n)]))
    return anims


def spec(i):
    """Animations of sprite i: [(loop, [(w, h, anchorX, anchorY, ticks, boxes)])]."""
    if i <= 5:
        return hero()
    if i <= 10:         # skill effects
        return [(False, frames(4, 64, 48, 32, 48, 2, [(1, -24, -40, 48, 32)])) for _ in range(4)]
    if i == 14:         # training buttons
        return [(True, frames(1, 24, 24, 12, 12, 1)) for _ in range(8)]
    if i == 15:         # words: 1 win, 2 lose, 3 draw, 4 fight, 5 + round
        return [(False, frames(2, 120, 32, 60, 16, 8)) for _ in range(13)]
    if i == 16:         # light
        return [(False, frames(4, 48, 48, 24, 24, 2)) for _ in range(2)]
    if i == 17:         # HUD: top bar at (120,28), bottom bar at (120,320), combo label
        return [(True, [(240, 56, 120, 28, 1, ()), (240, 40, 120, 40, 1, ()), (40, 16, 0, 0, 1, ())])]
    if i == 18:         # results panel at (120,180)
        return [(True, frames(1, 200, 176, 100, 88, 1))]
    if i == 20:         # faces, one frame per hero; anims 1..5 reuse face k (see sprite_entry)
        return [(True, frames(6, 40, 48, 0, 0, 1))]
    if i in (22, 23, 31, 32, 33, 34):   # props
        return [(True, frames(4, 24, 24, 12, 24, 3, [(0, -12, -24, 24, 24)])),
                (False, frames(4, 24, 24, 12, 24, 3))]
    if i == 35:         # face wheel: 0..5 rest, 6..11 turning
        return [(True, frames(1, 64, 64, 32, 32, 1)) for _ in range(6)] + \
               [(False, frames(3, 64, 64, 32, 32, 2)) for _ in range(6)]
    if 36 <= i <= 41:   # select figures: 0 chosen (plays once), 1 idle
        return [(False, frames(4, 80, 120, 40, 120, 3)), (True, frames(4, 80, 120, 40, 120, 4))]
    if i == 42:         # exclamation mark
        return [(True, frames(2, 16, 24, 8, 24, 4))]
    if i == 43:         # TV frame at (120,140) around the 184x141 box at (16,59)
        return [(True, frames(1, 200, 157, 112, 89, 1))]
    if i == 44:         # rating letters
        return [(False, frames(1, 48, 48, 24, 24, 1)) for _ in range(9)]
    if i == 50:         # no sheet
        return [(True, frames(1, 1, 1, 0, 0, 1))]
    # stage decorations
    return [(True, frames(4, 32, 32, 16, 32, 4)), (False, frames(4, 32, 32, 16, 32, 4))]


def layout(anims):
    """Places every frame in the sheet, one animation per row: returns (laid anims, w, h)."""
    laid, width, y = [], 0, 0
    for loop, fs in anims:
        x, row_h, out = 0, 0, []
        for w, h, ax, ay, ticks, boxes in fs:
            out.append((x, y, w, h, ax, ay, ticks, boxes))
            x += w
            row_h = max(row_h, h)
        laid.append((loop, out))
        width, y = max(width, x), y + row_h
    return laid, width, y


def body(index, laid):
    out = struct.pack(">iB", index, len(laid))
    for loop, fs in laid:
        out += struct.pack(">BB", 1 if loop else 0, len(fs))
        for sx, sy, w, h, ax, ay, ticks, boxes in fs:
            out += struct.pack(">6hBB", sx, sy, w, h, ax, ay, ticks, len(boxes))
            for kind, bx, by, bw, bh in boxes:
                out += struct.pack(">B4h", kind, bx, by, bw, bh)
    return out


def colour(i):
    r, g, b = colorsys.hsv_to_rgb((i * 0.618034) % 1.0, 0.55, 0.85)
    fill = (int(r * 255), int(g * 255), int(b * 255))
    return fill, tuple(c // 2 for c in fill)


def png(width, height, laid, fill, line, outline_only=False):
    """Indexed PNG: 0 transparent, 1 fill, 2 outline; each frame rectangle filled and outlined."""
    px = bytearray(width * height)
    for loop, fs in laid:
        for sx, sy, w, h, ax, ay, ticks, boxes in fs:
            for y in range(sy, sy + h):
                for x in range(sx, sx + w):
                    edge = x in (sx, sx + w - 1) or y in (sy, sy + h - 1)
                    px[y * width + x] = 2 if edge else (0 if outline_only else 1)
    raw = b"".join(b"\0" + bytes(px[y * width:(y + 1) * width]) for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", bytes((0, 0, 0) + fill + line))
            + chunk(b"tRNS", b"\0")
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def sprite_entry(i):
    laid, w, h = layout(spec(i))
    if i == 20:
        laid += [(True, [laid[0][1][k]]) for k in range(1, 6)]
    return laid, w, h


def main():
    root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
    os.makedirs(root, exist_ok=True)

    def write(name, data):
        with open(os.path.join(root, name.lstrip("/")), "wb") as f:
            f.write(data)

    header, bodies = struct.pack(">H", ENTRY_COUNT), b""
    for i in range(ENTRY_COUNT):
        laid, w, h = sprite_entry(i)
        mask = ALL_STAGES if i in STAGE_SHEETS else 0
        header += struct.pack(">Bq", 0, mask)
        b = body(i, laid)
        bodies += struct.pack(">H", len(b)) + b
        if i < len(IMAGE_NAMES):
            fill, line = colour(i)
            write(IMAGE_NAMES[i], png(w, h, laid, fill, line, i in OUTLINE_SHEETS))
    write("a.bin", header + bodies)

    # Loading animation: 0 marker at the bar front (loops), 1 "done" (plays once), 2 loading (loops).
    laid, w, h = layout([(True, frames(4, 8, 16, 4, 2, 2)),
                         (False, frames(4, 40, 24, 20, 4, 2)),
                         (True, frames(4, 40, 24, 20, 4, 3))])
    b = body(0, laid)
    write("loding.sprite", struct.pack(">H", len(b)) + b)
    fill, line = colour(ENTRY_COUNT)
    write("loding.img", png(w, h, laid, fill, line))


if __name__ == "__main__":
    main()

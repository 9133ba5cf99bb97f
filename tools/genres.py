#!/usr/bin/env python3
"""Writes every resource the game opens into src/main/resources (plain placeholder data).

Run from the project root: python3 tools/genres.py
Outputs: b.mbf (sprites 109-138, animations 0-108), the PNGs they name, logo0/tmt/d/ss.png,
lang.txt with en.dat/fr.dat, the fifteen area files plus glvwc.area, and ms.mid.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
K, W = 0x201020, 0xFFFFFF          # outline black, white

# ---------------------------------------------------------------- raster + PNG
class Canvas:
    def __init__(s, w, h, bg=None):
        s.w, s.h = w, h
        s.px = bytearray(w * h * 4)
        if bg is not None:
            s.rect(0, 0, w, h, bg)

    def put(s, x, y, c):
        if 0 <= x < s.w and 0 <= y < s.h:
            s.px[(y * s.w + x) * 4:(y * s.w + x) * 4 + 4] = bytes((c >> 16 & 255, c >> 8 & 255, c & 255, 255))

    def rect(s, x, y, w, h, c):
        for j in range(y, y + h):
            for i in range(x, x + w):
                s.put(i, j, c)

    def ell(s, x, y, w, h, c):
        rx, ry = w / 2.0, h / 2.0
        for j in range(y, y + h):
            for i in range(x, x + w):
                if ((i + .5 - x - rx) / rx) ** 2 + ((j + .5 - y - ry) / ry) ** 2 <= 1:
                    s.put(i, j, c)

    def poly(s, pts, c):
        xs, ys = [p[0] for p in pts], [p[1] for p in pts]
        for j in range(min(ys), max(ys) + 1):
            for i in range(min(xs), max(xs) + 1):
                px, py, inside = i + .5, j + .5, False
                for k in range(len(pts)):
                    (x1, y1), (x2, y2) = pts[k - 1], pts[k]
                    if (y1 > py) != (y2 > py) and px < x1 + (py - y1) * (x2 - x1) / float(y2 - y1):
                        inside = not inside
                if inside:
                    s.put(i, j, c)

    def draw(s, shapes, ox=0, oy=0):
        for sh in shapes:
            if sh[0] == 'p':
                s.poly([(x + ox, y + oy) for x, y in sh[2]], sh[1])
            else:
                getattr(s, {'r': 'rect', 'e': 'ell'}[sh[0]])(sh[1] + ox, sh[2] + oy, sh[3], sh[4], sh[5])

    def png(s):
        raw = b''.join(b'\0' + bytes(s.px[y * s.w * 4:(y + 1) * s.w * 4]) for y in range(s.h))
        ch = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
        return (b'\x89PNG\r\n\x1a\n' + ch(b'IHDR', struct.pack('>IIBBBBB', s.w, s.h, 8, 6, 0, 0, 0))
                + ch(b'IDAT', zlib.compress(raw, 9)) + ch(b'IEND', b''))

def r(x, y, w, h, c): return ('r', x, y, w, h, c)
def e(x, y, w, h, c): return ('e', x, y, w, h, c)
def p(c, *pts): return ('p', c, pts)

# A frame is (w, h, shapes, hot); hot is the draw point inside the frame (default bottom centre).
def F(w, h, *shapes, **kw): return (w, h, list(shapes), kw.get('hot', (w // 2, h)))
def box(w, h, c, **kw): return F(w, h, r(0, 0, w, h, K), r(1, 1, w - 2, h - 2, c), **kw)
def orb(w, h, c, **kw):
    return F(w, h, e(0, 0, w, h, K), e(1, 1, w - 2, h - 2, c), e(w // 4, h // 5, max(2, w // 4), max(2, h // 4), W), **kw)
def gem(w, h, c):
    return F(w, h, p(K, (w // 2, 0), (w, h // 2), (w // 2, h), (0, h // 2)),
             p(c, (w // 2, 2), (w - 2, h // 2), (w // 2, h - 2), (2, h // 2)), r(w // 2 - 1, h // 3, 2, 2, W))
def beast(w, h, c):                       # enemies and minions, facing right
    return F(w, h, e(0, h // 4, w, h - h // 4, K), e(1, h // 4 + 1, w - 2, h - h // 4 - 2, c),
             e(w // 2, h // 4 + 2, 6, 6, W), e(w // 2 + 3, h // 4 + 4, 2, 2, K), r(2, h - 3, 5, 3, K), r(w - 7, h - 3, 5, 3, K))
def tri(w, h, c, right):
    pts = ((0, 0), (w, h // 2), (0, h)) if right else ((w, 0), (0, h // 2), (w, h))
    return F(w, h, p(c, *pts))
def hero(w, c, pose=''):                  # player frames are 26 px tall, body 16 wide at x 0..15
    s = [r(2, 8, 12, 16, K), r(3, 9, 10, 14, c), e(6, 0, 12, 11, K), e(7, 1, 10, 9, c),
         r(13, 3, 3, 3, W), r(14, 4, 1, 1, K), r(4, 14, 6, 6, 0xF0D060), r(3, 23, 4, 3, K), r(9, 23, 4, 3, K)]
    if pose == 'walk': s[-2:] = [r(1, 23, 4, 3, K), r(11, 23, 4, 3, K)]
    if pose == 'jump': s += [p(0xC080F0, (3, 10), (0, 2), (8, 9))]
    if pose == 'attack': s += [p(K, (15, 4), (31, 9), (15, 14)), p(0xF0D060, (16, 6), (28, 9), (16, 12))]
    if pose == 'shoot': s += [e(16, 2, 8, 8, 0xFF8020), e(18, 4, 4, 4, 0xFFE040)]
    return F(w, 26, *s, hot=(8, 26))
def flyer(c):                              # gliding / flying pose, wings spread
    return F(28, 22, p(0xC080F0, (6, 10), (12, 0), (20, 10)), e(4, 8, 20, 10, K), e(5, 9, 18, 8, c),
             e(18, 4, 10, 9, K), e(19, 5, 8, 7, c), r(24, 7, 2, 2, W))
def portrait(w, h, c, bg):
    return F(w, h, r(0, 0, w, h, bg), e(w // 2 - 22, h // 2, 44, h, K), e(w // 2 - 21, h // 2 + 1, 42, h, c),
             e(w // 2 - 14, 6, 28, 28, K), e(w // 2 - 13, 7, 26, 26, c), r(w // 2 - 8, 16, 5, 5, W), r(w // 2 + 3, 16, 5, 5, W))

# ---------------------------------------------------------------- sprites (pack ids 109-138)
GEMS = [0xE03030, 0x3060F0, 0xF0D020, 0xA040D0]        # item idx 5..8
POWERS = [0xFF6020, 0x80E0FF, 0xFFFF40, 0xA0F0A0, 0xFFC020]
HALF = F(30, 6, e(0, 0, 60, 6, 0x302030), hot=(30, 3))  # right-cut half of a ground shadow
SPRITES = {
    # boss of area kind 1: 0 body half, 1-5 parts, 6-10 eyes (anim 2), 11 beam glow, 12 splash, 16 shadow
    109: ('b1', [box(20, 36, 0xA02040), box(14, 20, 0x803060), orb(24, 10, 0xE0E0F0), box(10, 10, 0xC04080),
                 box(10, 8, 0x602040), box(16, 16, 0x904070)] + [box(10, 8, c) for c in
                 (0xFFFF80, 0xFFC040, 0xFF8040, 0xFF4040, 0x808080)] + [orb(12, 12, 0x80FFFF), orb(20, 8, 0xDDFFFF)]
                + [box(8, 8, 0x604050)] * 3 + [HALF]),
    110: ('b6', [box(12, 12, 0x6B8E23), box(12, 12, 0x556B2F), box(24, 32, 0x6B8E23), box(20, 32, 0x7BA033),
                 box(20, 32, 0x9BC053), beast(14, 14, 0x8B5A2B), beast(14, 14, 0xA0522D)]),
    111: ('b3', [box(12, 16, 0x806040), box(24, 40, 0x90A040), box(14, 10, 0x708030), box(18, 18, 0x90A040), HALF,
                 box(24, 40, 0x90A040), box(24, 40, 0xB0C060), box(24, 40, 0xE06060), box(8, 8, 0x708030),
                 F(18, 10, e(0, 0, 18, 10, 0xFF8020), e(4, 2, 10, 6, 0xFFE040))]),
    112: ('b5', [box(20, 20, 0x7090C0), box(24, 12, 0x5070A0, hot=(24, 12)), box(20, 32, 0x90C0F0),
                 box(20, 32, 0xB0E0FF), orb(16, 16, 0xC0E0FF), orb(16, 16, 0x80B0E0), orb(16, 16, 0x4080C0),
                 beast(14, 14, 0xA0D0FF)]),
    113: ('sl', [portrait(64, 64, 0x9050D0, 0x402060), portrait(64, 64, 0x50B050, 0x204020),
                 portrait(64, 64, 0xFF9030, 0x603010)]),
    114: ('sl', [portrait(64, 64, 0x708040, 0x303818), portrait(64, 64, 0x3070D0, 0x102040),
                 portrait(64, 64, 0xB0E0FF, 0x305070)]),
    115: ('sl', [F(96, 64, r(0, 0, 96, 64, 0x203060), e(8, 20, 30, 44, 0x9050D0), e(36, 10, 26, 54, 0xFF9030),
                   e(62, 24, 28, 40, 0x50B050), e(40, 0, 16, 16, 0xFFE040))]),
    124: ('en', [beast(20, 24, 0xB06030)] * 10),
    129: ('map', [None] * 15 + [orb(12, 12, 0xFFE040), orb(12, 12, W), F(10, 10, e(0, 0, 10, 10, 0xC0C0FF), e(2, 2, 6, 6, 0x331166))]),
    130: ('hud', [box(8, 8, 0xA3FC08), box(8, 8, 0xE280F9)] + [orb(8, 8, c) for c in POWERS[:4]]
                 + [orb(6, 6, c) for c in GEMS] + [orb(16, 16, c) for c in POWERS]
                 + [F(120, 26, r(0, 0, 120, 26, 0x2A1040), r(0, 23, 120, 3, 0x8866DD))]),
    131: ('box', [F(24, 41, r(0, 0, 24, 41, 0x8866DD), e(2, 8, 20, 20, K), e(3, 9, 18, 18, 0xF0D060),
                    r(7, 14, 3, 3, K), r(14, 14, 3, 3, K), r(2, 30, 20, 11, 0x9050D0))]
                 + [F(7, 7, p(0xFFFF66, (3, 0), (6, 3), (3, 6), (0, 3)))] * 4),
    # 0-2 orbs, 3-4 upgrade boxes, 5-8 gems, 9 goal, 10 reward, 11/12 switch, 13 gate, 14/15 flag,
    # 16 updraft, 17-21 effects, 22 flag flash, 23-28 help icons (copies of 0, 3, 1, 4, 2, 5)
    132: ('obj', [orb(14, 14, 0x40D040), orb(14, 14, 0x40C0F0), orb(14, 14, 0xF0F0F0), box(14, 14, 0x40D040),
                  box(14, 14, 0x40C0F0)] + [gem(14, 14, c) for c in GEMS]
                 + [F(18, 18, e(0, 0, 18, 18, K), e(1, 1, 16, 16, 0xFFC020), e(5, 5, 8, 8, 0xFFFFA0)),
                    F(14, 26, e(0, 0, 14, 26, K), e(1, 1, 12, 24, 0xFF8030), e(4, 4, 6, 8, W)),
                    box(20, 16, 0x909090), box(20, 16, 0x40E040), box(12, 66, 0x8B5A2B),
                    F(20, 44, r(2, 0, 3, 44, K), p(0x909090, (5, 2), (19, 8), (5, 14))),
                    F(20, 44, r(2, 0, 3, 44, K), p(0x40E040, (5, 2), (19, 8), (5, 14))),
                    F(44, 29, *[r(4 + 9 * i, 0, 3, 29, 0xD0F0FF) for i in range(4)]),
                    orb(12, 12, 0xE0E0E0), orb(6, 6, 0xFFE040), orb(16, 16, 0xFF8020), orb(10, 10, W), orb(6, 6, W),
                    F(20, 44, r(2, 0, 3, 44, K), p(0xFFFF40, (5, 2), (19, 8), (5, 14)))] + [0, 3, 1, 4, 2, 5]),
    133: ('b4', [box(24, 32, 0xA06030), box(8, 8, 0x805020), box(8, 8, 0x805020), box(16, 16, 0xC08040),
                 box(8, 8, 0x805020), box(24, 8, 0x606060), box(24, 24, 0xB07040), box(20, 32, 0xA06030),
                 box(32, 32, 0xC05030), box(24, 24, 0xD08050), box(24, 24, 0xE09060), box(24, 12, 0x806040),
                 box(20, 20, 0xB06040), box(20, 20, 0xC07050), box(24, 16, 0x905030)]
                + [box(8, 8, 0x805020)] * 15 + [HALF]),
    134: ('pl', [hero(16, 0x8040C0), hero(16, 0x8040C0, 'walk'), hero(16, 0x8040C0, 'jump'), hero(32, 0x8040C0, 'attack'),
                 flyer(0x8040C0), hero(16, 0xE04060), hero(24, 0x8040C0, 'shoot'), flyer(0x9050D0),
                 F(20, 12, e(0, 0, 20, 12, K), e(1, 1, 18, 10, 0x704090))]),
    135: ('fx', [F(16, 4, e(0, 0, 16, 4, 0x202020)), F(20, 6, e(0, 0, 20, 6, 0xD0D0D0))]),
    136: ('shot', [F(8 + 2 * (t % 3), 6 + t % 3, e(0, 0, 8 + 2 * (t % 3), 6 + t % 3, POWERS[t // 3])) for t in range(13)]),
    # soft-key icons by command: 0 pause (id 2), 1 next (id 3), 2 ok (id 0), 3 cancel (id 4: No, erase, leave), 4 back (id 1); 5/6 menu arrows
    137: ('ui', [F(14, 14, r(0, 0, 14, 14, 0x331166), r(3, 3, 3, 8, W), r(8, 3, 3, 8, W)),
                 F(14, 14, r(0, 0, 14, 14, 0x331166), p(W, (3, 2), (11, 7), (3, 12))),
                 F(14, 14, r(0, 0, 14, 14, 0x331166), p(0x60FF60, (2, 7), (5, 10), (12, 2), (12, 5), (5, 13), (2, 10))),
                 F(14, 14, r(0, 0, 14, 14, 0x331166), p(0xFF6060, (2, 4), (4, 2), (12, 10), (10, 12)),
                   p(0xFF6060, (10, 2), (12, 4), (4, 12), (2, 10))),
                 F(14, 14, r(0, 0, 14, 14, 0x331166), p(0xFF6060, (11, 2), (3, 7), (11, 12))),
                 tri(7, 9, 0xFFFF66, True), tri(7, 9, 0xFFFF66, False)]),   # lists point in, the carousel out
    138: ('title', [F(200, 50, r(0, 0, 200, 50, 0xFFFF66), r(3, 3, 194, 44, 0x662299), e(10, 8, 40, 34, 0x9050D0),
                      e(38, 12, 16, 12, 0xF0D060), p(0xC080F0, (20, 12), (30, 0), (40, 14)),
                      *[r(64 + 22 * i, 14 + (i % 2) * 6, 16, 16, POWERS[i]) for i in range(5)],
                      r(64, 38, 126, 4, 0xFFFF66))]),
}
NODE_KIND = [7, 2, 0, 6, 2, 0, 5, 2, 0, 3, 2, 0, 4, 1, 0]
NODE_FRAME = [0, 11, 1, 6, 12, 2, 7, 13, 3, 8, 14, 4, 9, 10, 5]      # frame of map node n (12:253)
KCOL = {7: W, 2: 0x60B0FF, 0: 0x40C040, 1: 0xFF3030, 3: 0xFF8030, 4: 0xFF8030, 5: 0xFF8030, 6: 0xFF8030}
for n, f in enumerate(NODE_FRAME):
    SPRITES[129][1][f] = orb(20, 20, KCOL[NODE_KIND[n]])
for i, (sid, c) in enumerate([(116, 0x40A0A0), (117, 0xC04040), (118, 0x808080), (119, 0x40A040), (120, 0xA040A0),
                              (121, 0xC0C040), (122, 0xC08040), (123, 0xE06020), (125, 0x6080E0), (126, 0x80C0E0),
                              (127, 0x40C0C0), (128, 0x606060)]):
    SPRITES[sid] = ('en', [beast(20, 24, c)])

def pack_sprites():
    """Places frames on their sheets, writes the PNGs, returns {id: entry bytes} and frame sizes."""
    sheets, entries, sizes = {}, {}, {}
    for sid in sorted(SPRITES):
        name, frames = SPRITES[sid]
        sh = sheets.setdefault(name, {'x': 0, 'y': 0, 'rh': 0, 'w': 0, 'items': []})
        rects = []
        for fr in frames:
            if isinstance(fr, int):                  # alias of an earlier frame of this entry
                rects.append(rects[fr]); continue
            w, h, shapes, hot = fr
            if sh['x'] + w > 256:
                sh['x'], sh['y'], sh['rh'] = 0, sh['y'] + sh['rh'], 0
            x, y = sh['x'], sh['y']
            assert x < 256 and y < 256 and w < 256 and h < 256, (sid, x, y)
            sh['items'].append((x, y, w, h, shapes))
            sh['x'], sh['rh'], sh['w'] = x + w, max(sh['rh'], h), max(sh['w'], x + w)
            rects.append((x, y, w, h, hot))
        sizes[sid] = rects
        entries[sid] = (struct.pack('>H', len(name)) + name.encode() + bytes([len(rects)])
                        + b''.join(struct.pack('>I', x << 24 | y << 16 | w << 8 | h) for x, y, w, h, _ in rects))
    for name, sh in sheets.items():
        c = Canvas(sh['w'], sh['y'] + sh['rh'])
        for x, y, w, h, shapes in sh['items']:           # drawn on its own canvas, so clipped to the frame
            fc = Canvas(w, h)
            fc.draw(shapes)
            for j in range(h):
                c.px[((y + j) * c.w + x) * 4:((y + j) * c.w + x + w) * 4] = fc.px[j * w * 4:(j + 1) * w * 4]
        write(name + '.png', c.png())
    return entries, sizes

# ---------------------------------------------------------------- animations (pack ids 0-108)
# id sprite frames ms anchor; anchor: '.' = frame hot spot, C centre, B bottom centre, H right-bottom
# (left half drawn at x and mirrored at x+1), T right-top, or "hx:hy".
ANIMS = """
0 111 5,6 250 H|1 111 9 150 C|2 109 6,7,8,9,10 200 10:28|3 109 0,0 300 T|4 109 12 200 B|5 109 11 200 C
6 133 6 200 C|7 133 7 200 H|8 133 8 200 B|9 133 9,10 250 B|10 133 11 300 B|11 133 12,13 250 B|12 133 14 200 B
13 112 2 200 H|14 112 3 200 H|15 112 4,5,6 200 C|16 112 7 200 C|17 112 2,3 250 H
18 110 3 200 H|19 110 4,3 250 H|20 110 5 200 C|21 110 6 200 C|22 111 6,5 200 H|23 111 5 300 H|24 111 7,5 150 H
67 129 15,16 300 C|68 132 11,12 200 8:10|69 132 11,12 200 8:10|70 132 11,12 200 8:10|71 132 11,12 200 8:10
72 132 11,12 200 8:10|73 132 14 300 C|74 132 22,15,22,15 150 C|75 132 15 300 C|76 132 1 500 C|77 132 2 500 C
78 132 0 500 C|79 132 4 500 C|80 132 8 500 C|81 132 5 500 C|82 132 7 500 C|83 132 6 500 C|84 132 9 500 C
85 132 3 500 C|86 132 10 500 C|87 132 17 300 C|88 132 13 500 6:65|89 132 18 200 C|90 132 20,21 150 C
91 132 19,17 150 C|92 132 16 300 22:28|93 134 3,3,3,3,3,3,3,3 100 .|94 134 5,8 400 .|95 134 2 300 .
96 134 4 200 .|97 134 7 200 .|98 134 7 200 .|99 134 4 300 .|100 134 7 200 .|101 134 5 300 .|102 134 2 300 .
103 135 0 200 8:3|104 134 0 400 .|105 134 6 300 .|106 134 6 300 .|107 135 1 300 B|108 134 0,1 150 .
"""
ENEMY_ANIMS = {116: (25, 28), 117: (29, 31), 118: (32, 33), 119: (34, 37), 120: (38, 39), 121: (40, 42),
               122: (43, 46), 123: (47, 49), 124: (50, 53), 125: (54, 57), 126: (58, 61), 127: (62, 63), 128: (64, 66)}

def build_anims(sizes):
    table = {}
    for item in ANIMS.replace('\n', '|').split('|'):
        if item.strip():
            a, s, fr, ms, an = item.split()
            table[int(a)] = (int(s), [int(f) for f in fr.split(',')], int(ms), an)
    for s, (lo, hi) in ENEMY_ANIMS.items():               # two steps of frame 0, the second 1 px up;
        for a in range(lo, hi + 1):                      # 800 ms, past the 600/500 ms checks at 5:648, 5:662
            table[a] = (s, [0, 0], 400, 'bob')
    entries = {}
    for a in range(109):
        s, frames, ms, an = table[a]
        body = bytes([len(frames)])
        for i, f in enumerate(frames):
            x, y, w, h, hot = sizes[s][f]
            hx, hy = {'.': hot, 'C': (w // 2, h // 2), 'B': (w // 2, h), 'H': (w, h), 'T': (w, 0),
                      'bob': (w // 2, h + i)}.get(an) or tuple(int(v) for v in an.split(':'))
            body += struct.pack('>BHhh', f, ms, -hx, -hy)
        entries[a] = body
    return entries

# ---------------------------------------------------------------- strings: index|English|French
STRINGS = """
0|Back|Retour
1|You obtained the %!|Vous obtenez : %!
2|Final Guardian|Gardien final
3|Garden Guardian|Gardien du jardin
4|Cave Guardian|Gardien des grottes
5|Ice Guardian|Gardien des glaces
6|Star Crown|Couronne étoilée
7|Thunder Breath|Souffle de foudre
8|Wind Breath|Souffle de vent
9|Ice Breath|Souffle de glace
10|Fire Breath|Souffle de feu
11|Forest Guardian|Gardien de la forêt
12|Yellow Gem|Gemme jaune
13|Purple Gem|Gemme violette
14|Red Gem|Gemme rouge
15|Blue Gem|Gemme bleue
16|Cancel|Annuler
17|Challenge|Défi
18|Challenge mode unlocked!|Mode Défi débloqué !
19|Elder Moss|Vieux Mousse
20|The valley is safe again. Thank you, Spark!|La vallée est de nouveau sûre. Merci, Spark !
21|Every guardian has found its rest.|Chaque gardien a trouvé le repos.
22|You have become a true flyer.|Tu es devenu un vrai voltigeur.
23|The star crown shines once more.|La couronne étoilée brille à nouveau.
24|Completion:|Progression :
25|Captain Reef|Capitaine Récif
26|Old Ember|Vieille Braise
27|Spark|Spark
28|Pip|Pip
29|Queen Frost|Reine Givre
30|Well flown! You know the basics now.|Bien volé ! Tu connais les bases.
31|Five guardians have lost their way.|Cinq gardiens se sont égarés.
32|Calm them down one by one.|Calme-les un par un.
33|Start with the forest. Good luck!|Commence par la forêt. Bonne chance !
34|Done! What comes next?|Fini ! Et maintenant ?
35|I will keep the map ready for you.|Je te garde la carte.
36|Press % to use the Fire Breath.|Appuie sur % pour le Souffle de feu.
37|It feels warm!|Ça chauffe !
38|Change powers with % and @.|Change de pouvoir avec % et @.
39|The ice guardian gave you its breath.|Le gardien des glaces t'offre son souffle.
40|Ice freezes what fire cannot burn.|La glace gèle ce que le feu ne brûle pas.
41|Brrr! The lake is melting already.|Brrr ! Le lac fond déjà.
42|Use % and @ to pick the thunder.|Prends la foudre avec % et @.
43|The garden blooms again.|Le jardin refleurit.
44|What a noise! My ears!|Quel bruit ! Mes oreilles !
45|Only one guardian is left.|Il ne reste qu'un gardien.
46|The wind is on my side now.|Le vent est avec moi.
47|Pick the wind with % and @.|Choisis le vent avec % et @.
48|The caves are quiet again.|Les grottes sont calmes.
49|You found the %!|Trouvé : %!
50|Second % found!|Deuxième % trouvée !
51|Max energy up!|Énergie max augmentée !
52|Max boost up!|Turbo max augmenté !
53|All gems found!|Toutes les gemmes trouvées !
54|You found the secret grove!|Tu as trouvé le bosquet secret !
55|Standard|Standard
56|Layout 2|Disposition 2
57|Layout 3|Disposition 3
58|Quit the game?|Quitter le jeu ?
59|Return to the map?|Retour à la carte ?
60|Start a new game?|Nouvelle partie ?
61|Return to the main menu?|Retour au menu principal ?
62|Your saved progress will be lost.|Ta progression sera perdue.
63|Progress in this area will be lost.|La progression de cette zone sera perdue.
64|Results|Résultats
65|Retry|Réessayer
66|Continue|Continuer
67|About|À propos
68|Thanks for playing!|Merci d'avoir joué !
69|A small flying adventure.|Une petite aventure volante.
70|Placeholder data|Données provisoires
71|Version|Version
72|Code|Code
73|Graphics and levels|Graphismes et niveaux
74|Made by a script|Faits par un script
75|Published by|Publié par
76|All rights reserved.|Tous droits réservés.
77|Have fun!|Amusez-vous bien !
78|Key layout:|Touches :
79|Hit it now!|Frappe maintenant !
80|Dodge and wait for a chance.|Esquive et attends ton tour.
81|Enter your initials:|Tes initiales :
82|Exit|Quitter
83|Please wait...|Patientez...
84|Sky Road 1|Route du ciel 1
85|Sky Road 2|Route du ciel 2
86|Sky Road 3|Route du ciel 3
87|Sky Road 4|Route du ciel 4
88|Game over|Partie terminée
89|Press any key|Appuie sur une touche
90|Hit it now!|Frappe maintenant !
91|Keep away from its claws.|Évite ses griffes.
92|Hard mode unlocked!|Mode difficile débloqué !
93|Help|Aide
94|Green orb: energy|Orbe verte : énergie
95|Blue orb: boost|Orbe bleue : turbo
96|White orb: full refill|Orbe blanche : recharge
97|Green box: more energy|Boîte verte : plus d'énergie
98|Blue box: more boost|Boîte bleue : plus de turbo
99|Gems: find two of each|Gemmes : deux de chaque
100|Charge: % or @|Charge : % ou @
101|Breathe: %|Souffle : %
102|Change power: % or @|Pouvoir : % ou @
103|Pause: soft key|Pause : touche écran
104|Gliding uses boost.|Planer consomme du turbo.
105|Flags keep your place.|Les drapeaux gardent ta place.
106|Charge switches to open gates.|Fonce sur les leviers pour ouvrir.
107|Pits cost energy.|Les gouffres coûtent de l'énergie.
108|The golden orb ends an area.|L'orbe dorée termine la zone.
109|Walk: % @|Marcher : % @
110|Jump: % @ $|Sauter : % @ $
111|Steer: % @|Diriger : % @
112|Glide: % @ $ in the air|Planer : % @ $ en l'air
113|Fly left or right: % @|Voler : % @
114|Fly up: %|Monter : %
115|Explore each area and reach the golden orb.|Explore chaque zone et atteins l'orbe dorée.
116|Calm the five guardians to win new powers.|Calme les cinq gardiens pour gagner des pouvoirs.
117|Items|Objets
118|Powers|Pouvoirs
119|Tips|Conseils
120|Controls|Commandes
121|Goal|But
122|High scores|Meilleurs scores
123|This guardian is already calm.|Ce gardien est déjà calme.
124|Enter %?|Entrer dans % ?
125|Find the gems in every area.|Trouve les gemmes de chaque zone.
126|Boost refills while you walk.|Le turbo se recharge en marchant.
127|Press # or * to change power.|Appuie sur # ou * pour changer de pouvoir.
128|Glide over wide gaps.|Plane au-dessus des grands trous.
129|Each guardian has a weak moment.|Chaque gardien a un moment faible.
130|Hard mode makes guardians tougher.|En mode difficile, les gardiens sont plus forts.
131|Flags keep you close.|Les drapeaux te gardent proche.
132|Green boxes raise your energy.|Les boîtes vertes augmentent l'énergie.
133|Blue boxes raise your boost.|Les boîtes bleues augmentent le turbo.
134|Try the Challenge mode!|Essaie le mode Défi !
135|Charge into switches to flip them.|Fonce dans les leviers.
136|In the sky, boost keeps you up.|Dans le ciel, le turbo te porte.
137|Do not fall behind the screen.|Ne reste pas derrière l'écran.
138|Two of each gem are hidden.|Chaque gemme est cachée deux fois.
139|Some gates open with a switch.|Certaines portes s'ouvrent par un levier.
140|Updrafts lift you high.|Les courants te soulèvent.
141|Rest here whenever you like.|Repose-toi ici quand tu veux.
142|Pick an area and confirm.|Choisis une zone et valide.
143|Hit it now!|Frappe maintenant !
144|Stay out of the ice.|Reste loin de la glace.
145|End run|Finir la course
146|Long ago, five guardians watched the valley.|Autrefois, cinq gardiens veillaient sur la vallée.
147|One night the star crown fell from the sky.|Une nuit, la couronne étoilée tomba du ciel.
148|Its light scared the guardians.|Sa lumière effraya les gardiens.
149|Now they guard their homes from everyone.|Ils gardent leurs terres contre tous.
150|Young Spark wants to help.|Le jeune Spark veut aider.
151|First, Old Ember will train you.|D'abord, Vieille Braise va t'entraîner.
152|Good luck!|Bonne chance !
153|Hit it now!|Frappe maintenant !
154|Watch the falling rocks.|Attention aux rochers.
155|Controls|Commandes
156|English|Français
157|Area complete!|Zone terminée !
158|Loading...|Chargement...
159|Pause|Pause
160|Language|Langue
161|New game|Nouvelle partie
162|Hard|Difficile
163|Normal|Normal
164|Well done!|Bravo !
165|New record!|Nouveau record !
166|Next|Suivant
167|Run over|Course terminée
168|Off|non
169|OK|OK
170|On|oui
171|Options|Options
172|All items!|Tous les objets !
173|Training Grounds|Terrain d'entraînement
174|Secret Grove|Bosquet secret
175|Green Woods|Bois verts
176|Frozen Lake|Lac gelé
177|Stone Garden|Jardin de pierre
178|Ember Caves|Grottes de braise
179|Main menu|Menu principal
180|-|-
181|Resume|Reprendre
182|World map|Carte
183|-|-
184|Score:|Score :
185|Items:|Objets :
186| pts| pts
187|Bonus|Bonus
188|Time:|Temps :
189|Sound|Son :
190|Press any key|Appuie sur une touche
191|Start|Commencer
192|Adventure|Aventure
193|Hit it while it is out!|Frappe-le quand il sort !
194|Try again|Rejouer
195|Press % or @ to walk.|Appuie sur % ou @ pour marcher.
196|Press %, @ or $ to jump.|Appuie sur %, @ ou $ pour sauter.
197|Green orbs give back energy.|Les orbes vertes rendent de l'énergie.
198|Touch a flag to keep your place.|Touche un drapeau pour garder ta place.
199|Watch out for pits!|Attention aux gouffres !
200|While falling, press %, @ or $ to glide.|En tombant, appuie sur %, @ ou $ pour planer.
201|Steer with % and @.|Dirige avec % et @.
202|Gliding uses boost.|Planer consomme du turbo.
203|Press % or @ to charge.|Appuie sur % ou @ pour foncer.
204|Press 8 to stop gliding.|Appuie sur 8 pour arrêter de planer.
205|Enemies hurt. Charge into them!|Les ennemis blessent. Fonce dessus !
206|Press % or @ to charge at enemies and switches.|Appuie sur % ou @ pour foncer sur ennemis et leviers.
207|Training complete!|Entraînement terminé !
208|Updrafts lift you up.|Les courants te soulèvent.
209|Hit the switch to open the gate.|Frappe le levier pour ouvrir la porte.
210|Take the golden orb to finish.|Prends l'orbe dorée pour finir.
211|Collect gems for a bonus.|Ramasse des gemmes en bonus.
212|Blue orbs give back boost.|Les orbes bleues rendent du turbo.
213|Fly with boost in the sky.|Vole avec le turbo dans le ciel.
214|Vibration|Vibration :
"""

def string_tables():
    rows = [l.split('|') for l in STRINGS.strip('\n').split('\n')]
    assert [int(x[0]) for x in rows] == list(range(215))
    for col, code in ((1, 'en'), (2, 'fr')):
        body = b''.join(struct.pack('>H', len(x[col].encode())) + x[col].encode() for x in rows)
        write(code + '.dat', struct.pack('>ii', 0, 4 * len(rows)) + bytes(4 * len(rows)) + struct.pack('>i', 0) + body)
    write('lang.txt', b'en,fr')

# ---------------------------------------------------------------- levels
SKY = [0x88CCFF, 0xCCE6FF, 0xFFDDAA, 0x442233, 0x5599EE]           # per theme (levelTypes)
GROUND = [0x336622, 0x6699BB, 0x886644, 0x663322, 0xEEEEFF]

class Level:
    def __init__(s, w, h, theme):
        s.w, s.h, s.theme = w, h, theme
        s.col = bytearray(w * h)
        s.pts, s.paths, s.trs = [], [], []

    def fill(s, c0, r0, c1, r1, v=1):                   # inclusive tile range
        for y in range(r0, r1 + 1):
            for x in range(c0, c1 + 1):
                s.col[y * s.w + x] = v

    def pt(s, x, y, kind): s.pts.append((x, y, kind))
    def tr(s, x, y, w, h, kind): s.trs.append((x, y, w, h, kind))

    def rects(s):
        """Sky over the whole map, then one rectangle per run of equal collision cells (merged downwards)."""
        out, open_ = [(0, 0, s.w * 22, s.h * 22, SKY[s.theme])], {}
        for y in range(s.h + 1):
            runs, x = {}, 0
            while y < s.h and x < s.w:
                v = s.col[y * s.w + x]
                x2 = x
                while x2 + 1 < s.w and s.col[y * s.w + x2 + 1] == v:
                    x2 += 1
                if v and v != 8:                            # pits stay open sky
                    runs[(x, x2, v)] = open_.get((x, x2, v), y)
                x = x2 + 1
            for (x0, x1, v), y0 in open_.items():
                if (x0, x1, v) not in runs:
                    hpx = 6 if v == 2 else (y - y0) * 22          # one-way ledges are drawn thin
                    out.append((x0 * 22, y0 * 22, (x1 - x0 + 1) * 22, hpx, {1: GROUND[s.theme], 5: 0xD03030}.get(v, 0xC0A060)))
            open_ = runs
        return out

    def data(s):
        b = bytes(6) + struct.pack('>HHBBBBBBB', s.w, s.h, 22, 22, 0, 0, 0, 0, 0) + b'\xff' * (s.w * s.h) + bytes(s.col)
        rs = s.rects()
        for lst in (rs, s.pts, s.paths, s.trs):
            assert len(lst) < 256
        b += bytes([len(rs)]) + b''.join(struct.pack('>hhhhI', x, y, w, h, 0xFF000000 | c) for x, y, w, h, c in rs)
        b += bytes([len(s.pts)]) + b''.join(struct.pack('>hhb', *q) for q in s.pts)
        b += bytes([len(s.paths)]) + b''.join(bytes([len(ps)]) + b''.join(struct.pack('>hh', *q) for q in ps)
                                               + struct.pack('>b', t) for ps, t in s.paths)
        b += bytes([len(s.trs)]) + b''.join(struct.pack('>hhhhB', *q) for q in s.trs)
        return b

def ground_level(theme, w):
    """Kinds 0/7: floor top at y 264 (rows 12-14), walls in the first and last column."""
    L = Level(w, 15, theme)
    L.fill(0, 12, w - 1, 14)
    L.fill(0, 0, 0, 11)
    L.fill(w - 1, 0, w - 1, 11)
    return L

def walk_level(theme, extra):
    """24x15, start x 198; walk right: orb, flag, goal at x 473. Optional parts left of the start."""
    L = ground_level(theme, 24)
    L.pt(198, 264, 0)
    L.pt(253, 250, 1)
    L.pt(297, 242, 70)
    L.fill(15, 10, 18, 10, 2)                           # one-way ledge above the path, item on it
    L.pt(374, 206, extra.pop('ledge'))
    L.pt(473, 250, 10)
    if 'switch' in extra:
        L.pt(143, 252, extra['switch'])
    if 'gate' in extra:
        L.tr(66, 198, 22, 66, extra['gate'])
    if 'updraft' in extra:
        L.tr(44, 110, 44, 154, extra['updraft'])
        L.fill(1, 5, 4, 5, 2)
    if 'step' in extra:
        L.fill(1, 10, 4, 11)
    if 'spikes' in extra:                               # solid + damage: red spikes in the floor
        L.fill(7, 12, 7, 12, 5)
    if 'pit' in extra:                                  # a fall costs 50 energy, then a respawn
        L.fill(5, 12, 6, 14, 8)
    if 'enemy' in extra:
        L.paths.append(([(44, 264), (110, 264)], extra['enemy']))
    for x, y, k in extra.get('items', []):
        L.pt(x, y, k)
    return L

def tutorial():
    """28x15, kind 7: start inside trigger 200; triggers unlock moves; goal at x 561."""
    L = ground_level(4, 28)
    L.pt(44, 264, 0)
    L.tr(0, 176, 88, 88, 200)
    for x, k in ((110, 201), (176, 202), (264, 205), (330, 203), (418, 210), (484, 214)):
        L.tr(x, 176, 44, 88, k)
    L.pt(231, 250, 1)
    L.pt(385, 242, 70)
    L.pt(561, 250, 10)
    return L

def arena(theme, kind):
    """14x15 boss arena: floor top at y 220 (rows 10-14), walls in columns 0 and 13 (open floor x 22-286)."""
    L = Level(14, 15, theme)
    L.fill(0, 10, 13, 14)
    L.fill(0, 0, 0, 9)
    L.fill(13, 0, 13, 9)
    L.pt(66, 220, 0)
    if kind == 5:                                       # one-way ledge: kind 5's weak spot is 92-104 px up
        L.fill(3, 8, 5, 8, 2)
    if kind == 6:
        for x in (88, 176, 264):
            L.pt(x, 220, 71)
    return L

def sky_level(theme, w, v):
    """Kind 2: ceiling row 0, floor row 14; flight line at feet y 165 stays clear from the start."""
    L = Level(w, 15, theme)
    L.fill(0, 0, w - 1, 0)
    L.fill(0, 14, w - 1, 14)
    L.pt(66, 165, 0)
    for c in range(12 + v, w - 6, 18):                  # ground pillars and hanging rocks off the line
        L.fill(c, 10, c + 1, 13)
        L.fill(c + 8, 1, c + 9, 3)
    for i, c in enumerate(range(15 + v, w - 6, 10)):
        L.pt(c * 22 + 11, 152, (1, 2, 3)[i % 3])
    return L

def bonus_level():
    """glvwc: 620 columns in sections of 60; sections 0-1 open, sections 2-9 have three pillars with a gap each."""
    L = sky_level(4, 620, 0)
    L.fill(120, 1, 619, 13, 0)
    L.pts = [q for q in L.pts if q[0] < 120 * 22]
    for d in range(2, 10):
        for k, c in enumerate((16, 30, 44)):
            g = 4 + (d * 3 + k * 2) % 5                 # gap rows g..g+3
            L.fill(d * 60 + c, 1, d * 60 + c + 1, g - 1)
            L.fill(d * 60 + c, g + 4, d * 60 + c + 1, 13)
            L.pt((d * 60 + c) * 22 + 22, g * 22 + 44, (2, 1, 3)[k])
    return L

def levels():
    T = [4, 4, 0, 0, 4, 1, 1, 4, 2, 2, 4, 3, 3, 3, 4]
    files = {
        'glvs': tutorial(),
        'glvwf': sky_level(T[1], 60, 0), 'glvwi': sky_level(T[4], 60, 2),
        'glvwg': sky_level(T[7], 60, 4), 'glvwe': sky_level(T[10], 60, 6),
        'glvf': walk_level(T[2], {'ledge': 4, 'switch': 20, 'gate': 20, 'items': [(33, 250, 6)]}),
        'glvi': walk_level(T[5], {'ledge': 5, 'enemy': 0, 'items': [(33, 250, 7)]}),
        'glvg': walk_level(T[8], {'ledge': 2, 'switch': 21, 'updraft': 121, 'items': [(55, 96, 8)]}),
        'glve': walk_level(T[11], {'ledge': 3, 'step': 1, 'spikes': 1, 'items': [(55, 206, 9)]}),
        'glvss': walk_level(T[14], {'ledge': 7, 'enemy': 1, 'pit': 1, 'items': [(33, 250, 6)]}),
        'glvfb': arena(T[3], 6), 'glvib': arena(T[6], 5), 'glvgb': arena(T[9], 3),
        'glveb': arena(T[12], 4), 'glvec': arena(T[13], 1),
        'glvwc': bonus_level(),
    }
    for name, L in files.items():
        write(name + '.area', L.data())

# ---------------------------------------------------------------- splash pictures, music
def pictures():
    c = Canvas(128, 64, W)                               # logo0: on white
    c.draw([e(4, 4, 56, 56, 0x662299), e(14, 14, 36, 36, 0xFFFF66), r(68, 10, 56, 12, 0x662299),
            r(68, 28, 44, 12, 0x8866DD), r(68, 46, 32, 12, 0xFFC020)])
    write('logo0.png', c.png())
    c = Canvas(128, 64, W)                               # d: optional second splash, on white
    c.draw([p(0x3060F0, (0, 64), (40, 8), (80, 64)), p(0x40D040, (48, 64), (88, 16), (128, 64))])
    write('d.png', c.png())
    c = Canvas(128, 48, 0)                               # tmt: on black
    c.draw([r(8, 8, 112, 6, W), r(61, 8, 6, 32, W), e(20, 26, 14, 14, 0xFFC020), e(94, 26, 14, 14, 0xFFC020)])
    write('tmt.png', c.png())
    c = Canvas(240, 320)                                 # ss: title picture, bottom centred
    for y in range(320):
        c.rect(0, y, 240, 1, (0x20 + y // 5) << 16 | (0x30 + y // 4) << 8 | 0xB0)
    c.draw([e(-60, 250, 220, 120, 0x336622), e(90, 260, 220, 110, 0x448833), e(40, 40, 30, 30, 0xFFFFA0),
            p(0xC080F0, (110, 170), (150, 110), (170, 175)), e(80, 160, 110, 60, K), e(82, 162, 106, 56, 0x8040C0),
            e(160, 140, 50, 40, K), e(162, 142, 46, 36, 0x8040C0), e(190, 150, 10, 10, W), e(195, 154, 4, 4, K),
            e(100, 180, 50, 30, 0xF0D060)])
    write('ss.png', c.png())

def midi():
    notes = [60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65]
    trk = b'\x00\xc0\x49'                                # program: flute
    for n in notes:
        trk += bytes([0, 0x90, n, 80, 0x60, 0x80, n, 0])
    trk += b'\x00\xff\x2f\x00'
    write('ms.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk)

# ---------------------------------------------------------------- pack and main
def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

def main():
    os.makedirs(OUT, exist_ok=True)
    sprites, sizes = pack_sprites()
    entries = build_anims(sizes)
    entries.update(sprites)
    n = 139
    off, body, table = 2 + 4 * n, b'', b''
    for i in range(n):
        table += struct.pack('>i', off + len(body))
        body += entries[i]
    write('b.mbf', struct.pack('>H', n) + table + body)
    string_tables()
    levels()
    pictures()
    midi()

if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""Builds every game resource from the plain sources in src/res/.

    python3 tools/makeres.py          # writes src/main/resources/
    python3 tools/makeres.py --check  # only reads and checks the sources

Python 3 standard library only. Outputs (all in src/main/resources/):
  NAME.png   images: placeholder rectangles (images.txt) and the font atlases
  NAME.vth   data read by DataReader: 3-byte little-endian length, then the payload
  NAME.mid   music: Standard MIDI Files (music.txt)

Sources (src/res/), all UTF-8 text; lines starting with '#' and blank lines are skipped:
  images.txt   NAME WIDTH HEIGHT RRGGBB [/FRAMES] [LABEL ...]   -> NAME.png
  T_XX.txt     ID<TAB>TEXT, ids 0..199 (missing ids are "")     -> T_XX.vth
               XX in EN FR DE ES PT IT; a missing language is written as a copy of EN
  L.txt        ID<TAB>TEXT, ids 0..27: language names at 4*k  -> L.vth
  SSC.txt      ID<TAB>TEXT, ids 0..5: pause message per language -> SSC.vth
  C.txt        ID RRGGBB [note], ids 0..41                      -> C.vth
  CH.txt       HEX CHAR: unicode code (hex) -> plain font char  -> CH.vth
  music.txt    NAME BPM PROGRAM CHANNEL : NOTE/LEN ...           -> NAME.mid
  data/NAME.hex  payload bytes in hex, whitespace-separated, '#' starts a comment
               (e.g. level files)                               -> NAME.vth
The two bitmap fonts (FS = font A, FB = font B) are defined in this script.
The texts are checked for the markers the game code needs (see T_EN.txt); on an
error nothing is written. Outputs are only (over)written, never deleted.
"""

import os
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'src', 'res')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')

LANGS = ['EN', 'FR', 'DE', 'ES', 'PT', 'IT']   # order of Game2.langIndex
TEXT_COUNT = 200
LABEL_COUNT = 28
PALETTE_SIZE = 42

errors = []
warnings = []


def error(msg):
    errors.append(msg)


def warn(msg):
    if msg not in warnings:
        warnings.append(msg)


# ---------------------------------------------------------------------------
# PNG (RGBA, colour type 6)

class Canvas:
    def __init__(self, w, h):
        self.w = w
        self.h = h
        self.px = bytearray(4 * w * h)          # transparent

    def set(self, x, y, rgba):
        if 0 <= x < self.w and 0 <= y < self.h:
            i = 4 * (y * self.w + x)
            self.px[i:i + 4] = bytes(rgba)

    def get(self, x, y):
        i = 4 * (y * self.w + x)
        return tuple(self.px[i:i + 4])

    def fill(self, x, y, w, h, rgba):
        for yy in range(max(0, y), min(self.h, y + h)):
            for xx in range(max(0, x), min(self.w, x + w)):
                self.set(xx, yy, rgba)

    def png(self):
        rows = []
        for y in range(self.h):
            rows.append(b'\x00' + bytes(self.px[4 * y * self.w:4 * (y + 1) * self.w]))

        def chunk(tag, data):
            return (struct.pack('>I', len(data)) + tag + data
                    + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff))

        return (b'\x89PNG\r\n\x1a\n'
                + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(b''.join(rows), 9))
                + chunk(b'IEND', b''))


def rgb(hexstr):
    v = int(hexstr, 16)
    return ((v >> 16) & 255, (v >> 8) & 255, v & 255)


def shade(c, f):
    return tuple(max(0, min(255, int(round(v * f)))) for v in c)


def luma(c):
    return 0.299 * c[0] + 0.587 * c[1] + 0.114 * c[2]


# ---------------------------------------------------------------------------
# Bitmap font: 7 rows per glyph, '#' = ink; the row length is the glyph width.
# '{' and '}' are the up and down scroll arrows.

GLYPHS = {
    'A': ['.###.', '#...#', '#...#', '#####', '#...#', '#...#', '#...#'],
    'B': ['####.', '#...#', '#...#', '####.', '#...#', '#...#', '####.'],
    'C': ['.###.', '#...#', '#....', '#....', '#....', '#...#', '.###.'],
    'D': ['####.', '#...#', '#...#', '#...#', '#...#', '#...#', '####.'],
    'E': ['#####', '#....', '#....', '####.', '#....', '#....', '#####'],
    'F': ['#####', '#....', '#....', '####.', '#....', '#....', '#....'],
    'G': ['.###.', '#...#', '#....', '#.###', '#...#', '#...#', '.####'],
    'H': ['#...#', '#...#', '#...#', '#####', '#...#', '#...#', '#...#'],
    'I': ['###', '.#.', '.#.', '.#.', '.#.', '.#.', '###'],
    'J': ['.###', '...#', '...#', '...#', '...#', '#..#', '.##.'],
    'K': ['#...#', '#..#.', '#.#..', '##...', '#.#..', '#..#.', '#...#'],
    'L': ['#....', '#....', '#....', '#....', '#....', '#....', '#####'],
    'M': ['#...#', '##.##', '#.#.#', '#.#.#', '#...#', '#...#', '#...#'],
    'N': ['#...#', '#...#', '##..#', '#.#.#', '#..##', '#...#', '#...#'],
    'O': ['.###.', '#...#', '#...#', '#...#', '#...#', '#...#', '.###.'],
    'P': ['####.', '#...#', '#...#', '####.', '#....', '#....', '#....'],
    'Q': ['.###.', '#...#', '#...#', '#...#', '#.#.#', '#..#.', '.##.#'],
    'R': ['####.', '#...#', '#...#', '####.', '#.#..', '#..#.', '#...#'],
    'S': ['.####', '#....', '#....', '.###.', '....#', '....#', '####.'],
    'T': ['#####', '..#..', '..#..', '..#..', '..#..', '..#..', '..#..'],
    'U': ['#...#', '#...#', '#...#', '#...#', '#...#', '#...#', '.###.'],
    'V': ['#...#', '#...#', '#...#', '#...#', '#...#', '.#.#.', '..#..'],
    'W': ['#...#', '#...#', '#...#', '#.#.#', '#.#.#', '#.#.#', '.#.#.'],
    'X': ['#...#', '#...#', '.#.#.', '..#..', '.#.#.', '#...#', '#...#'],
    'Y': ['#...#', '#...#', '.#.#.', '..#..', '..#..', '..#..', '..#..'],
    'Z': ['#####', '....#', '...#.', '..#..', '.#...', '#....', '#####'],
    '0': ['.###.', '#...#', '#..##', '#.#.#', '##..#', '#...#', '.###.'],
    '1': ['.#.', '##.', '.#.', '.#.', '.#.', '.#.', '###'],
    '2': ['.###.', '#...#', '....#', '...#.', '..#..', '.#...', '#####'],
    '3': ['#####', '...#.', '..#..', '...#.', '....#', '#...#', '.###.'],
    '4': ['...#.', '..##.', '.#.#.', '#..#.', '#####', '...#.', '...#.'],
    '5': ['#####', '#....', '####.', '....#', '....#', '#...#', '.###.'],
    '6': ['..##.', '.#...', '#....', '####.', '#...#', '#...#', '.###.'],
    '7': ['#####', '....#', '...#.', '..#..', '.#...', '.#...', '.#...'],
    '8': ['.###.', '#...#', '#...#', '.###.', '#...#', '#...#', '.###.'],
    '9': ['.###.', '#...#', '#...#', '.####', '....#', '...#.', '.##..'],
    '.': ['.', '.', '.', '.', '.', '.', '#'],
    ',': ['..', '..', '..', '..', '.#', '.#', '#.'],
    ':': ['.', '.', '#', '.', '.', '#', '.'],
    ';': ['..', '..', '.#', '..', '.#', '.#', '#.'],
    '!': ['#', '#', '#', '#', '#', '.', '#'],
    '?': ['.###.', '#...#', '....#', '...#.', '..#..', '.....', '..#..'],
    "'": ['#', '#', '.', '.', '.', '.', '.'],
    '"': ['#.#', '#.#', '...', '...', '...', '...', '...'],
    '-': ['....', '....', '....', '####', '....', '....', '....'],
    '+': ['.....', '..#..', '..#..', '#####', '..#..', '..#..', '.....'],
    '/': ['....#', '....#', '...#.', '..#..', '.#...', '#....', '#....'],
    '(': ['..#', '.#.', '#..', '#..', '#..', '.#.', '..#'],
    ')': ['#..', '.#.', '..#', '..#', '..#', '.#.', '#..'],
    '%': ['##..#', '##..#', '...#.', '..#..', '.#...', '#..##', '#..##'],
    '&': ['.##..', '#..#.', '#.#..', '.#...', '#.#.#', '#..#.', '.##.#'],
    '*': ['.....', '#.#.#', '.###.', '#####', '.###.', '#.#.#', '.....'],
    '#': ['.#.#.', '.#.#.', '#####', '.#.#.', '#####', '.#.#.', '.#.#.'],
    '@': ['.###.', '#...#', '#.###', '#.#.#', '#.###', '#....', '.###.'],
    '_': ['.....', '.....', '.....', '.....', '.....', '.....', '#####'],
    '=': ['....', '....', '####', '....', '####', '....', '....'],
    '<': ['...#', '..#.', '.#..', '#...', '.#..', '..#.', '...#'],
    '>': ['#...', '.#..', '..#.', '...#', '..#.', '.#..', '#...'],
    '{': ['.....', '.....', '..#..', '.###.', '#####', '.....', '.....'],
    '}': ['.....', '.....', '#####', '.###.', '..#..', '.....', '.....'],
    '[': ['###', '#..', '#..', '#..', '#..', '#..', '###'],
    ']': ['###', '..#', '..#', '..#', '..#', '..#', '###'],
}

# Order of the glyphs in the font list (and so in the atlas). Lowercase letters
# reuse the uppercase shapes.
GLYPH_ORDER = (list(".,:;!?'\"-+/()%&*#@_=<>{}[]") + list('0123456789')
               + list('ABCDEFGHIJKLMNOPQRSTUVWXYZ') + list('abcdefghijklmnopqrstuvwxyz'))

INK_DARK = rgb('1C2350')
INK_LIGHT = rgb('FFFFFF')
INK_GOLD = rgb('FFD040')

# Each font: glyph pixels scaled by 'scale', ink starting at column 'left' and row
# 'top' of its cell, with a 1-px outline round the ink (FB) or a 1-px shadow below
# and to the right of it (FS, where a full outline would fill the 1-px letter gaps).
FONTS = {
    'FS': dict(scale=1, height=11, top=2, left=0, cell=6, space=4, gap=1, rows=16, shadow=True,
               images={'FS1': (INK_DARK, INK_LIGHT),     # body text (styles 22, 16)
                       'FS2': (INK_GOLD, INK_DARK)}),   # highlighted (styles 24, 20)
    'FB': dict(scale=2, height=16, top=1, left=1, cell=12, space=8, gap=2, rows=16, shadow=False,
               images={'FB1': (INK_DARK, INK_LIGHT),     # headers, menu items (style 6)
                       'FB2': (INK_GOLD, INK_DARK)}),   # selected item, messages (style 8)
}


def glyph_shape(ch):
    return GLYPHS[ch.upper()]


def glyph_width(ch):
    return len(glyph_shape(ch)[0])


def draw_glyph(canvas, ox, oy, ch, scale, ink, outline, shadow=False):
    """Draws ch with its ink's top-left at (ox, oy) and a 1-px outline round it
    (or, with shadow, only below and to the right of it)."""
    shape = glyph_shape(ch)
    inks = set()
    for gy, row in enumerate(shape):
        for gx, c in enumerate(row):
            if c == '#':
                for dy in range(scale):
                    for dx in range(scale):
                        inks.add((ox + gx * scale + dx, oy + gy * scale + dy))
    if outline is not None:
        around = ((1, 1), (1, 0), (0, 1)) if shadow else \
            [(dx, dy) for dy in (-1, 0, 1) for dx in (-1, 0, 1)]
        for (x, y) in inks:
            for dx, dy in around:
                p = (x + dx, y + dy)
                if p not in inks:
                    canvas.set(p[0], p[1], outline + (255,))
    for (x, y) in inks:
        canvas.set(x, y, ink + (255,))


def build_fonts(outputs):
    for name, f in FONTS.items():
        chars = GLYPH_ORDER
        rows = f['rows']
        cols = (len(chars) + rows - 1) // rows
        aw, ah = cols * f['cell'], rows * f['height']
        maxw = max(glyph_width(c) for c in chars) * f['scale'] + f['left'] + 1
        if maxw > f['cell'] or f['top'] + 7 * f['scale'] + 1 > f['height']:
            error('%s: glyph wider than its cell' % name)
        payload = bytearray([f['space'], f['height'], f['cell']])
        for ch in chars:
            payload += bytes([ord(ch), glyph_width(ch) * f['scale'] + f['gap']])
        payload.append(0xFF)
        outputs[name + '.vth'] = pack_data(payload)
        for img, (ink, outline) in f['images'].items():
            cv = Canvas(aw, ah)
            for k, ch in enumerate(chars):
                cx = (k // rows) * f['cell']
                cy = (k % rows) * f['height']
                draw_glyph(cv, cx + f['left'], cy + f['top'], ch, f['scale'], ink, outline,
                           f['shadow'])
            outputs[img + '.png'] = cv.png()


def font_has(ch):
    return ch == ' ' or ch in GLYPH_ORDER


# ---------------------------------------------------------------------------
# Data files

def pack_data(payload):
    n = len(payload)
    if n >= 1 << 24:
        raise ValueError('payload too long')
    return bytes([n & 255, (n >> 8) & 255, (n >> 16) & 255]) + bytes(payload)


def pack_string(s, where):
    out = bytearray()
    for k, c in enumerate(s):
        o = ord(c)
        if o == 0 or o >= 0xFF:
            error('%s: character %r cannot be stored' % (where, c))
            continue
        line_break = c == '\\' and s[k + 1:k + 2] == 'N'
        if not font_has(c) and not line_break:
            warn('%s: no glyph for %r' % (where, c))
        out.append(0xFF - o)
    out.append(0)
    return out


def src_lines(name):
    path = os.path.join(SRC, name)
    with open(path, encoding='utf-8') as fh:
        for n, line in enumerate(fh, 1):
            line = line.rstrip('\r\n')
            if not line.strip() or line.lstrip().startswith('#'):
                continue
            yield n, line


def read_id_texts(name, count):
    """ID<TAB>TEXT lines -> list of count strings ("" where missing)."""
    texts = [None] * count
    for n, line in src_lines(name):
        if '\t' in line:
            sid, text = line.split('\t', 1)
        else:
            parts = line.split(None, 1)
            sid, text = parts[0], ''
            if len(parts) > 1:
                error('%s:%d: id and text must be separated by a TAB' % (name, n))
        try:
            i = int(sid)
        except ValueError:
            error('%s:%d: bad id %r' % (name, n, sid))
            continue
        if not 0 <= i < count:
            error('%s:%d: id %d out of range 0..%d' % (name, n, i, count - 1))
            continue
        if texts[i] is not None:
            error('%s:%d: id %d given twice' % (name, n, i))
        texts[i] = text
    return texts


def strings_payload(texts, where):
    out = bytearray()
    for i, t in enumerate(texts):
        out += pack_string(t or '', '%s id %d' % (where, i))
    return out


# Help pages: text id -> tags it must hold (each as <X> ... <XE>).
HELP_TAGS = {
    31: ['A', 'B'],
    32: ['A', 'B', 'C'] + ['C%d' % i for i in range(1, 6)] + ['D'] + ['D%d' % i for i in range(1, 17)],
    41: ['A%d' % i for i in range(1, 8)],
    121: ['A%d' % i for i in range(1, 18)],
    122: ['A%d' % i for i in range(1, 16)],
    123: ['A%d' % i for i in range(1, 11)],
}


def check_texts(texts, where):
    def t(i):
        return texts[i] or ''
    for i in (22, 23):
        if '*' not in t(i):
            error('%s id %d must hold "*" (full*demo)' % (where, i))
    s = t(26)
    if '*' not in s or '#' not in s or s.index('*') > s.index('#'):
        error('%s id 26 must hold "*" then "#"' % where)
    if '<V>' not in t(17):
        error('%s id 17 must hold "<V>"' % where)
    for i, tags in HELP_TAGS.items():
        s = t(i)
        for tag in tags:
            a, b = s.find('<%s>' % tag), s.find('<%sE>' % tag)
            if a < 0 or b < 0 or b < a:
                error('%s id %d: tag <%s>...<%sE> missing or out of order' % (where, i, tag, tag))


def build_texts(outputs):
    base = None
    for lang in LANGS:
        fname = 'T_%s.txt' % lang
        if os.path.exists(os.path.join(SRC, fname)):
            texts = read_id_texts(fname, TEXT_COUNT)
            # T_EN-<part>.txt: the texts of one part of the game, over those of T_EN.txt.
            for part in sorted(os.listdir(SRC)):
                if part.startswith('T_%s-' % lang) and part.endswith('.txt'):
                    for i, text in enumerate(read_id_texts(part, TEXT_COUNT)):
                        if text is not None:
                            texts[i] = text
            check_texts(texts, fname)
            if base is None:
                base = texts
            else:
                for i in range(TEXT_COUNT):
                    if base[i] and not texts[i]:
                        warn('%s: id %d is empty but set in T_EN' % (fname, i))
        else:
            if base is None:
                error('T_EN.txt is missing')
                return
            texts = base                        # fallback: English
            lang = lang + ' (copy of EN)'
        outputs['T_%s.vth' % lang[:2]] = pack_data(strings_payload(texts, 'T_%s' % lang))


def build_labels(outputs):
    labels = read_id_texts('L.txt', LABEL_COUNT)
    outputs['L.vth'] = pack_data(strings_payload(labels, 'L'))
    ssc = read_id_texts('SSC.txt', len(LANGS))
    for i, s in enumerate(ssc):
        if not s:
            error('SSC.txt: message %d is missing' % i)
    outputs['SSC.vth'] = pack_data(strings_payload(ssc, 'SSC'))


def build_palette(outputs):
    pal = [None] * PALETTE_SIZE
    for n, line in src_lines('C.txt'):
        parts = line.split()
        try:
            i, v = int(parts[0]), int(parts[1], 16)
        except (ValueError, IndexError):
            error('C.txt:%d: expected "ID RRGGBB"' % n)
            continue
        if not 0 <= i < PALETTE_SIZE:
            error('C.txt:%d: id out of range' % n)
            continue
        pal[i] = v & 0xFFFFFF
    for i, v in enumerate(pal):
        if v is None:
            warn('C.txt: colour %d missing, black used' % i)
    payload = b''.join(struct.pack('<I', v or 0) for v in pal)
    outputs['C.vth'] = pack_data(payload)


def build_charmap(outputs):
    entries = []
    for n, line in src_lines('CH.txt'):
        parts = line.split()
        try:
            code = int(parts[0], 16)
            repl = parts[1]
        except (ValueError, IndexError):
            error('CH.txt:%d: expected "HEX CHAR"' % n)
            continue
        if len(repl) != 1 or not font_has(repl) or code > 0xFFFF:
            error('CH.txt:%d: bad entry' % n)
            continue
        entries.append(code | (ord(repl) << 16))
    if len(entries) > 127:
        error('CH.txt: at most 127 entries (count is a signed byte)')
    payload = bytearray([len(entries)])
    for e in entries:
        payload += bytes([e & 255, (e >> 8) & 255, (e >> 16) & 255])
    outputs['CH.vth'] = pack_data(payload)


def build_raw_data(outputs):
    ddir = os.path.join(SRC, 'data')
    if not os.path.isdir(ddir):
        return
    for fname in sorted(os.listdir(ddir)):
        if not fname.endswith('.hex'):
            continue
        payload = bytearray()
        for n, line in src_lines(os.path.join('data', fname)):
            for tok in line.split('#', 1)[0].split():
                try:
                    payload.append(int(tok, 16) & 255)
                except ValueError:
                    error('data/%s:%d: bad hex byte %r' % (fname, n, tok))
        outputs[fname[:-4] + '.vth'] = pack_data(payload)


# ---------------------------------------------------------------------------
# Images

def draw_label(cv, x, y, w, h, text, ink):
    """Centres text in the box with the largest glyph scale (1..3) that fits."""
    text = text.upper()
    for scale in (3, 2, 1):
        tw = sum(glyph_width(c) * scale + scale if c != ' ' else 4 * scale for c in text) - scale
        th = 7 * scale
        if tw <= w - 4 and th <= h - 4:
            px = x + (w - tw) // 2
            py = y + (h - th) // 2
            for c in text:
                if c == ' ':
                    px += 4 * scale
                    continue
                if c.upper() in GLYPHS:
                    draw_glyph(cv, px, py, c, scale, ink, None)
                px += glyph_width(c) * scale + scale
            return True
    return False


def build_images(outputs):
    # images-<part>.txt: the images of one part of the game, over those of images.txt.
    for fname in ['images.txt'] + sorted(f for f in os.listdir(SRC) if f.startswith('images-')):
        build_image_list(outputs, fname)


def build_image_list(outputs, fname):
    seen = set()
    for n, line in src_lines(fname):
        parts = line.split()
        try:
            name, w, h, col = parts[0], int(parts[1]), int(parts[2]), rgb(parts[3])
        except (ValueError, IndexError):
            error(fname + ':%d: expected "NAME WIDTH HEIGHT RRGGBB [/FRAMES] [LABEL]"' % n)
            continue
        rest = parts[4:]
        frames = 1
        if rest and rest[0].startswith('/'):
            try:
                frames = max(1, int(rest[0][1:]))
            except ValueError:
                error(fname + ':%d: bad frame count' % n)
            rest = rest[1:]
        label = ' '.join(rest)
        bad = [c for c in label if c not in ' |' and c.upper() not in GLYPHS]
        if bad:
            error(fname + ':%d: no glyph for %r in the label' % (n, bad[0]))
            label = ''
        if name in seen:
            error(fname + ':%d: %s given twice' % (n, name))
        seen.add(name)
        if w <= 0 or h <= 0:
            error(fname + ':%d: bad size' % n)
            continue
        cv = Canvas(w, h)
        fw = w // frames
        for f in range(frames):
            x0 = f * fw
            x1 = w if f == frames - 1 else x0 + fw
            fill = col if f % 2 == 0 else shade(col, 0.85)
            border = shade(fill, 0.6)
            cv.fill(x0, 0, x1 - x0, h, border + (255,))
            if x1 - x0 > 2 and h > 2:
                cv.fill(x0 + 1, 1, x1 - x0 - 2, h - 2, fill + (255,))
            if label:
                ink = INK_DARK if luma(fill) > 128 else INK_LIGHT
                text = label.split('|')[f] if '|' in label and f < len(label.split('|')) else label
                if not draw_label(cv, x0, 0, x1 - x0, h, text, ink):
                    warn('images.txt:%d: label of %s does not fit' % (n, name))
        outputs[name + '.png'] = cv.png()


# ---------------------------------------------------------------------------
# Music: Standard MIDI File, format 0, 96 ticks per quarter note

NOTE_BASE = {'C': 0, 'D': 2, 'E': 4, 'F': 5, 'G': 7, 'A': 9, 'B': 11}
TICKS_PER_QUARTER = 96
TICKS_PER_STEP = TICKS_PER_QUARTER // 4          # LEN counts sixteenth notes


def note_number(tok):
    """C4 = 60; sharps as C#4; R = rest (None)."""
    if tok.upper() == 'R':
        return None
    letter = tok[0].upper()
    i = 1
    semi = NOTE_BASE[letter]
    if tok[i] == '#':
        semi += 1
        i += 1
    elif tok[i] == 'b':
        semi -= 1
        i += 1
    octave = int(tok[i:])
    return 12 * (octave + 1) + semi


def varlen(v):
    out = [v & 0x7F]
    v >>= 7
    while v:
        out.insert(0, (v & 0x7F) | 0x80)
        v >>= 7
    return bytes(out)


def build_music(outputs):
    tracks = {}
    for n, line in src_lines('music.txt'):
        if ':' not in line:
            error('music.txt:%d: expected "NAME BPM PROGRAM CHANNEL : NOTES"' % n)
            continue
        head, notes = line.split(':', 1)
        try:
            name, bpm, prog, chan = head.split()
            bpm, prog, chan = int(bpm), int(prog), int(chan)
        except ValueError:
            error('music.txt:%d: bad header' % n)
            continue
        events = []
        t = 0
        for tok in notes.split():
            try:
                pitch, length = tok.split('/')
                steps = int(length)
                num = note_number(pitch)
            except (ValueError, KeyError, IndexError):
                error('music.txt:%d: bad note %r' % (n, tok))
                continue
            dur = steps * TICKS_PER_STEP
            if num is not None:
                events.append((t, 1, bytes([0x90 | chan, num, 96])))
                events.append((t + dur - 4, 0, bytes([0x80 | chan, num, 0])))
            t += dur
        tr = tracks.setdefault(name, {'bpm': bpm, 'voices': [], 'end': 0})
        tr['voices'].append((chan, prog, events))
        tr['end'] = max(tr['end'], t)
    for name, tr in tracks.items():
        body = bytearray()
        tempo = 60000000 // tr['bpm']
        body += b'\x00\xff\x51\x03' + struct.pack('>I', tempo)[1:]
        for chan, prog, _ in tr['voices']:
            body += bytes([0, 0xC0 | chan, prog])
        allev = sorted((e for v in tr['voices'] for e in v[2]), key=lambda e: (e[0], e[1]))
        now = 0
        for when, _, data in allev:
            body += varlen(when - now) + data
            now = when
        body += varlen(max(0, tr['end'] - now)) + b'\xff\x2f\x00'
        smf = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, TICKS_PER_QUARTER)
               + b'MTrk' + struct.pack('>I', len(body)) + bytes(body))
        outputs[name + '.mid'] = smf


# ---------------------------------------------------------------------------

def main():
    check_only = '--check' in sys.argv[1:]
    outputs = {}
    build_fonts(outputs)
    build_texts(outputs)
    build_labels(outputs)
    build_palette(outputs)
    build_charmap(outputs)
    build_raw_data(outputs)
    build_images(outputs)
    build_music(outputs)
    for w in warnings:
        print('warning: ' + w, file=sys.stderr)
    if errors:
        for e in errors:
            print('error: ' + e, file=sys.stderr)
        sys.exit(1)
    if check_only:
        print('%d resources checked' % len(outputs))
        return
    os.makedirs(OUT, exist_ok=True)
    for name in sorted(outputs):
        with open(os.path.join(OUT, name), 'wb') as fh:
            fh.write(outputs[name])
    print('%d resources written to %s' % (len(outputs), os.path.relpath(OUT, ROOT)))


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""Make the MySims resources from the readable tables in tools/res/.

Run from the repository root:

    python3 tools/make_resources.py

It writes into src/main/resources/ (the JAR root), overwriting only the files it makes:

  pt.bin cz.bin pl.bin tr.bin ru.bin  string tables, 448 x writeUTF each     (res/strings/*.txt)
  74.bin                              palettes, and which images take them  (res/palettes.txt)
  84.bin                              sheet table, one row per sheet id     (res/sheets.txt)
  49.png 95.png                       big and small pixel fonts             (res/fonts.txt, res/glyphs.txt)
  82 83 139 121 183 96 46 .png        menu backdrop, logos, marker, arrows  (res/images.txt, res/art/*.txt)
  most other .png                     HUD, icons, objects, minigame art     (res/shapes.txt: shapes)
  48.png 186.png                      the map tilesets, 8 x 8 tiles         (res/tiles.txt)
  56-78 84-94 116-120 187-203 1 123   the Sims: layers, editor, minigames   (res/sim.txt + code)
  51-73 85-101 1 77 .bin              their animations                      (res/sim.txt + code)
  46 2 75 78 79 80 .bin               the other animations                  (res/anim/*.txt)
  99.png, rows 54 and 60 of 84.bin    the organiser's overview map          (the maps 48.bin, 81.bin)
  141 143 144 146-148 179-181 .mid    music                                 (res/music.txt)

The art is plain: flat colours and simple shapes, drawn by this script at the sizes the drawing
code needs. Every PNG is indexed (colour type 3) with a PLTE chunk and palette index 0
transparent, because GameCanvas2.loadPaletteImage rewrites PLTE entries in place (the script
checks that every palette fits the PLTE of the images it is applied to).
Only the Python 3 standard library is used (PNG files are written with zlib and struct).
"""

import math
import os
import struct
import sys
import zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(TOOLS)
RES = os.path.join(TOOLS, 'res')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')

LANGUAGES = ['pt', 'cz', 'pl', 'tr', 'ru']
TEXT_COUNT = 448
LINE_BREAK = '\u00b6'
# Updatable.colors: the rings of the menu frames, outer to inner
FRAME_COLOURS = [0x1a3c6e, 0x2f6fb8, 0x5b9be0, 0x9fcaf2, 0xdcecfb]
PANEL_COLOUR = 0x44a8dd
DARK = 0x10203a

warnings = []   # characters a font lacks
made = []       # files written
todo = []       # sheet rows whose image is not made here
filled = []     # texts per language


def fail(message):
    sys.exit('make_resources: ' + message)


def warn(message):
    warnings.append(message)


def read_lines(path, pixels=False):
    """(line number, text) of the lines of a table: blank lines and '# ' comments are skipped.
    A line that is only '#' is a comment too, except in pixel tables (glyphs, art), where it is a row."""
    with open(path, encoding='utf-8') as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip('\r\n')
            if not line.strip() or line.startswith('# ') or line == '#' and not pixels:
                continue
            yield number, line


def parse_ids(words):
    """'0-20 23' -> [0..20, 23]."""
    ids = []
    for word in words:
        if '-' in word:
            a, b = word.split('-')
            ids.extend(range(int(a), int(b) + 1))
        else:
            ids.append(int(word))
    return ids


def colour(text):
    return int(text, 16)


def rgb(c):
    return (c >> 16) & 255, (c >> 8) & 255, c & 255


# ---------------------------------------------------------------------------------------------
# PNG

def png_chunk(tag, data):
    return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)


class Picture:
    """An RGB picture; None is a transparent pixel."""

    def __init__(self, width, height, fill=None):
        self.width = width
        self.height = height
        self.pixels = [fill] * (width * height)

    def get(self, x, y):
        return self.pixels[y * self.width + x]

    def set(self, x, y, c):
        if 0 <= x < self.width and 0 <= y < self.height:
            self.pixels[y * self.width + x] = c

    def fill_rect(self, x, y, w, h, c):
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                self.set(xx, yy, c)

    def blit(self, src, dx, dy):
        for y in range(src.height):
            for x in range(src.width):
                c = src.get(x, y)
                if c is not None:
                    self.set(dx + x, dy + y, c)

    # --- drawing (coordinates may lie outside: the picture clips) ---------------------------

    def fill_oval(self, x, y, w, h, c):
        if w <= 0 or h <= 0:
            return
        rx, ry = w / 2.0, h / 2.0
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                dx = (xx + 0.5 - x - rx) / rx
                dy = (yy + 0.5 - y - ry) / ry
                if dx * dx + dy * dy <= 1.0:
                    self.set(xx, yy, c)

    def oval_ring(self, x, y, w, h, c):
        inside = Picture(w + 2, h + 2)
        inside.fill_oval(1, 1, w, h, 1)
        for yy in range(1, h + 1):
            for xx in range(1, w + 1):
                if inside.get(xx, yy) and not all(inside.get(xx + a, yy + b) for a, b in ((1, 0), (-1, 0), (0, 1), (0, -1))):
                    self.set(x + xx - 1, y + yy - 1, c)

    def box(self, x, y, w, h, c):
        self.fill_rect(x, y, w, 1, c)
        self.fill_rect(x, y + h - 1, w, 1, c)
        self.fill_rect(x, y, 1, h, c)
        self.fill_rect(x + w - 1, y, 1, h, c)

    def line(self, x1, y1, x2, y2, c, width=1):
        dx, dy = abs(x2 - x1), -abs(y2 - y1)
        sx, sy = (1 if x1 < x2 else -1), (1 if y1 < y2 else -1)
        err = dx + dy
        while True:
            self.fill_rect(x1 - (width - 1) // 2, y1 - (width - 1) // 2, width, width, c)
            if x1 == x2 and y1 == y2:
                break
            e2 = 2 * err
            if e2 >= dy:
                err += dy
                x1 += sx
            if e2 <= dx:
                err += dx
                y1 += sy

    def polygon(self, points, c):
        """Fill the polygon (pixel centres inside, even-odd rule); points are (x, y) vertices."""
        ys = [p[1] for p in points]
        for yy in range(int(min(ys)) - 1, int(max(ys)) + 2):
            cy = yy + 0.5
            xs = []
            for (xa, ya), (xb, yb) in zip(points, points[1:] + points[:1]):
                if (ya <= cy < yb) or (yb <= cy < ya):
                    xs.append(xa + (cy - ya) * (xb - xa) / (yb - ya))
            xs.sort()
            for a, b in zip(xs[0::2], xs[1::2]):
                for xx in range(int(math.ceil(a - 0.5)), int(math.floor(b - 0.5)) + 1):
                    self.set(xx, yy, c)

    def star(self, cx, cy, r1, r2, n, c, turn=0):
        points = []
        for i in range(2 * n):
            r = r1 if i % 2 == 0 else r2
            a = math.radians(turn - 90 + 180.0 * i / n)
            points.append((cx + r * math.cos(a), cy + r * math.sin(a)))
        self.polygon(points, c)

    # --- whole-picture transforms ----------------------------------------------------------

    def copy(self):
        out = Picture(self.width, self.height)
        out.pixels = list(self.pixels)
        return out

    def mirrored(self):
        out = Picture(self.width, self.height)
        for y in range(self.height):
            for x in range(self.width):
                out.set(self.width - 1 - x, y, self.get(x, y))
        return out

    def flipped(self):
        out = Picture(self.width, self.height)
        for y in range(self.height):
            for x in range(self.width):
                out.set(x, self.height - 1 - y, self.get(x, y))
        return out

    def rotated(self, quarter_turns):
        """Turned clockwise by 90 degrees times quarter_turns."""
        out = self
        for _ in range(quarter_turns % 4):
            turned = Picture(out.height, out.width)
            for y in range(out.height):
                for x in range(out.width):
                    turned.set(out.height - 1 - y, x, out.get(x, y))
            out = turned
        return out

    def recoloured(self, mapping):
        out = self.copy()
        out.pixels = [mapping.get(c, c) for c in out.pixels]
        return out

    def bounds(self):
        """(x, y, w, h) of the inked pixels, or None."""
        xs = [i % self.width for i, c in enumerate(self.pixels) if c is not None]
        ys = [i // self.width for i, c in enumerate(self.pixels) if c is not None]
        if not xs:
            return None
        return min(xs), min(ys), max(xs) - min(xs) + 1, max(ys) - min(ys) + 1

    def crop(self, x, y, w, h):
        out = Picture(w, h)
        for yy in range(h):
            for xx in range(w):
                if 0 <= x + xx < self.width and 0 <= y + yy < self.height:
                    out.set(xx, yy, self.get(x + xx, y + yy))
        return out

    def colours(self):
        seen = []
        for c in self.pixels:
            if c is not None and c not in seen:
                seen.append(c)
        return seen

    def save(self, name, first_colours=()):
        """Write an 8-bit indexed PNG: index 0 transparent, then first_colours, then the rest."""
        palette = [0x000000] + list(first_colours)
        for c in self.pixels:
            if c is not None and c not in palette[1:]:
                palette.append(c)
        index = {c: i for i, c in reversed(list(enumerate(palette))) if i > 0}
        rows = []
        for y in range(self.height):
            row = self.pixels[y * self.width:(y + 1) * self.width]
            rows.append(b'\x00' + bytes(0 if c is None else index[c] for c in row))
        plte = b''.join(bytes(rgb(c)) for c in palette)
        # loadPaletteImage reads the PLTE length as four signed bytes: keep each one below 0x80
        if len(palette) > 256 or any(b >= 0x80 for b in struct.pack('>I', len(plte))):
            fail('%s: %d palette colours is too many' % (name, len(palette)))
        data = (b'\x89PNG\r\n\x1a\n'
                + png_chunk(b'IHDR', struct.pack('>IIBBBBB', self.width, self.height, 8, 3, 0, 0, 0))
                + png_chunk(b'PLTE', plte)
                + png_chunk(b'tRNS', b'\x00')
                + png_chunk(b'IDAT', zlib.compress(b''.join(rows), 9))
                + png_chunk(b'IEND', b''))
        write(name, data)
        return len(palette)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
    made.append(name)


def outline(bitmap, width, height, edge):
    """Give the inked pixels of a Picture a 1-pixel outline (8 neighbours) of colour edge."""
    add = []
    for y in range(height):
        for x in range(width):
            if bitmap.get(x, y) is not None:
                continue
            for dy in (-1, 0, 1):
                for dx in (-1, 0, 1):
                    xx, yy = x + dx, y + dy
                    if 0 <= xx < width and 0 <= yy < height and bitmap.get(xx, yy) not in (None, edge):
                        add.append((x, y))
                        break
                else:
                    continue
                break
    for x, y in add:
        bitmap.set(x, y, edge)


# ---------------------------------------------------------------------------------------------
# Pixel font (glyphs.txt): every glyph is a cell of 11 rows (2 accent rows + 7 capital + 2 descender)

CELL_ROWS = 11


def read_glyphs():
    shapes, marks, composed = {}, {}, []
    current = None
    for number, line in read_lines(os.path.join(RES, 'glyphs.txt'), pixels=True):
        words = line.split()
        if words[0] == 'glyph' and len(words) == 2:
            current = shapes.setdefault(words[1], [])
        elif words[0] == 'mark':
            current = []
            marks[words[1]] = (current, words[2], 'right' in words[3:])
        elif words[0] in ('compose', 'same'):
            composed.append(words)
            current = None
        elif set(line) <= set('#.') and current is not None:
            if current and len(line) != len(current[0]):
                fail('glyphs.txt:%d: row width differs' % number)
            current.append(line)
        else:
            fail('glyphs.txt:%d: cannot read %r' % (number, line))

    glyphs = {}
    for ch, rows in shapes.items():
        if len(rows) > 9:
            fail('glyph %r has more than 9 rows' % ch)
        width = len(rows[0])
        glyphs[ch] = ['.' * width] * 2 + rows + ['.' * width] * (9 - len(rows))
    for words in composed:
        if words[0] == 'same':
            glyphs[words[1]] = glyphs[words[2]]
            continue
        ch, base, mark = words[1], glyphs[words[2]], words[3]
        mark_rows, place, right = marks[mark]
        bw, mw = len(base[0]), len(mark_rows[0])
        x = bw - mw if right else (bw - mw + 1) // 2
        width = max(bw, x + mw)
        cell = [list(row.ljust(width, '.')) for row in base]
        top = (0 if ch.isupper() else 2) if place == 'above' else 9
        for dy, row in enumerate(mark_rows):
            for dx, p in enumerate(row):
                if p == '#':
                    cell[top + dy][x + dx] = '#'
        glyphs[ch] = [''.join(row) for row in cell]
    return glyphs


def text_bitmap(glyphs, text, ink):
    """The text in the 11-row font, 1 pixel between letters, as a Picture."""
    space = ['...'] * CELL_ROWS
    width = sum(len(glyphs.get(c, space)[0]) + 1 for c in text) - 1
    pic = Picture(width, CELL_ROWS)
    x = 0
    for c in text:
        if c != ' ' and c not in glyphs:
            fail('no glyph for %r' % c)
        for y, row in enumerate(glyphs.get(c, space)):
            for dx, p in enumerate(row):
                if p == '#':
                    pic.set(x + dx, y, ink)
        x += len(glyphs.get(c, space)[0]) + 1
    return pic


def read_fonts():
    fonts, big_ids = [], []
    pending = None
    for number, line in read_lines(os.path.join(RES, 'fonts.txt')):
        if line.startswith('font '):
            w = line.split()
            pending = {'image': int(w[1]), 'row': int(w[2]), 'style': w[3], 'ink': colour(w[4]), 'edge': colour(w[5])}
        elif line.startswith('charset '):
            pending['charset'] = line[len('charset '):]
            fonts.append(pending)
        elif line.startswith('bigtexts '):
            big_ids = parse_ids(line.split()[1:])
        else:
            fail('fonts.txt:%d: cannot read %r' % (number, line))
    return fonts, big_ids


def make_font(font, glyphs):
    """Draw the font image; return the sheet row (box, C, R, elements)."""
    pictures = []
    for ch in font['charset']:
        if ch not in glyphs:
            fail('glyphs.txt has no glyph for %r (U+%04X), needed by %d.png' % (ch, ord(ch), font['image']))
        rows = glyphs[ch]
        w = len(rows[0])
        if font['style'] == 'outline':
            pic = Picture(w + 2, CELL_ROWS + 2)
            for y, row in enumerate(rows):
                for x, p in enumerate(row):
                    if p == '#':
                        pic.set(x + 1, y + 1, font['ink'])
            outline(pic, pic.width, pic.height, font['edge'])
        else:
            pic = Picture(w + 1, CELL_ROWS + 1)
            for y, row in enumerate(rows):
                for x, p in enumerate(row):
                    if p == '#':
                        pic.set(x + 1, y + 1, font['edge'])
            for y, row in enumerate(rows):
                for x, p in enumerate(row):
                    if p == '#':
                        pic.set(x, y, font['ink'])
        pictures.append(pic)
    # pack the glyphs left to right into lines at most 256 pixels wide
    line_height = pictures[0].height
    placed, x, y = [], 0, 0
    for pic in pictures:
        if x + pic.width > 256:
            x, y = 0, y + line_height
        placed.append((x, y, pic))
        x += pic.width
    image = Picture(256, y + line_height)
    elements = []
    for x, y, pic in placed:
        image.blit(pic, x, y)
        elements.append((x, y, pic.width, pic.height, 0, 0, 0))
    PLTE_SIZES[font['image']] = image.save('%d.png' % font['image'], [font['ink'], font['edge']])
    box_w = max(e[2] for e in elements)
    return (box_w, line_height, len(elements), 1, elements), (image.width, image.height)


# ---------------------------------------------------------------------------------------------
# Pixel art tables (art/ID.txt) and drawn images (images.txt)

def read_art(image_id):
    path = os.path.join(RES, 'art', '%d.txt' % image_id)
    colours, frames, edge = {}, [], None
    size = columns = None
    current = None
    for number, line in read_lines(path, pixels=True):
        words = line.split()
        if words[0] == 'size':
            size = int(words[1]), int(words[2])
        elif words[0] == 'columns':
            columns = int(words[1])
        elif words[0] == 'colour':
            colours[words[1]] = None if words[2] == 'transparent' else colour(words[2])
        elif words[0] == 'outline':
            edge = colour(words[1])
        elif words[0] == 'frame':
            current = []
            frames.append(current)
        elif current is not None and len(words) == 1:
            if len(line) != size[0]:
                fail('%s:%d: row is %d wide, frames are %d' % (path, number, len(line), size[0]))
            current.append(line)
        else:
            fail('%s:%d: cannot read %r' % (path, number, line))
    fw, fh = size
    rows_of_frames = (len(frames) + columns - 1) // columns
    image = Picture(fw * columns, fh * rows_of_frames)
    for i, frame in enumerate(frames):
        if len(frame) != fh:
            fail('%s: frame %d has %d rows, not %d' % (path, i, len(frame), fh))
        pic = Picture(fw, fh)
        for y, row in enumerate(frame):
            for x, p in enumerate(row):
                if p not in colours:
                    fail('%s: frame %d uses %r, which has no colour' % (path, i, p))
                pic.set(x, y, colours[p])
        if edge is not None:
            outline(pic, fw, fh, edge)
        image.blit(pic, (i % columns) * fw, (i // columns) * fh)
    return image


def rounded_inside(x, y, w, h, r):
    cx = min(max(x, r), w - 1 - r)
    cy = min(max(y, r), h - 1 - r)
    return (x - cx) ** 2 + (y - cy) ** 2 <= r * r + r // 2


def scale_picture(pic, s):
    out = Picture(pic.width * s, pic.height * s)
    for y in range(out.height):
        for x in range(out.width):
            out.pixels[y * out.width + x] = pic.get(x // s, y // s)
    return out


def trim_rows(pic):
    used = [y for y in range(pic.height) if any(pic.get(x, y) is not None for x in range(pic.width))]
    out = Picture(pic.width, used[-1] - used[0] + 1)
    for y in range(out.height):
        for x in range(pic.width):
            out.set(x, y, pic.get(x, used[0] + y))
    return out


def make_title(w, h, scale, text, glyphs, marker):
    pic = Picture(w, h)
    for ring, c in enumerate(FRAME_COLOURS + [PANEL_COLOUR]):
        for y in range(ring, h - ring):
            for x in range(ring, w - ring):
                if rounded_inside(x - ring, y - ring, w - 2 * ring, h - 2 * ring, max(6 - ring, 1)):
                    pic.set(x, y, c)
    words = trim_rows(text_bitmap(glyphs, text, 0xffffff))
    words = scale_picture(words, scale)
    framed = Picture(words.width + 2, words.height + 2)
    framed.blit(words, 1, 1)
    outline(framed, framed.width, framed.height, DARK)
    icon = scale_picture(marker, max(1, scale - 1))
    gap = 2 * scale
    total = icon.width + gap + framed.width
    if total > w - 10 or max(icon.height, framed.height) > h - 10:
        fail('title %r does not fit %dx%d' % (text, w, h))
    x = (w - total) // 2
    pic.blit(icon, x, (h - icon.height) // 2)
    pic.blit(framed, x + icon.width + gap, (h - framed.height) // 2)
    return pic


def make_images(glyphs):
    sizes = {}
    for number, line in read_lines(os.path.join(RES, 'images.txt')):
        words = line.split()
        kind, image_id = words[0], int(words[1])
        if kind == 'checker':
            w, h, cell, c1, c2 = int(words[2]), int(words[3]), int(words[4]), colour(words[5]), colour(words[6])
            pic = Picture(w, h)
            for y in range(h):
                for x in range(w):
                    pic.set(x, y, c1 if (x // cell + y // cell) % 2 == 0 else c2)
        elif kind == 'title':
            w, h, scale = int(words[2]), int(words[3]), int(words[4])
            pic = make_title(w, h, scale, ' '.join(words[5:]), glyphs, read_art(121))
        elif kind == 'art':
            pic = read_art(image_id)
        else:
            fail('images.txt:%d: unknown kind %r' % (number, kind))
        PLTE_SIZES[image_id] = pic.save('%d.png' % image_id)
        sizes[image_id] = (pic.width, pic.height)
    return sizes


# ---------------------------------------------------------------------------------------------
# The shape language of shapes.txt and tiles.txt: drawing commands, several per line separated
# by ';'. Coordinates are pixels of the frame (they may lie outside it); C is a colour: a name
# given by "colour", a key of the tile palette, RRGGBB, or '-' (transparent).
#   rect X Y W H C      filled rectangle          box X Y W H C      rectangle outline
#   oval X Y W H C      filled ellipse in a box   ring X Y W H C     ellipse outline
#   line X1 Y1 X2 Y2 C [WIDTH]                    poly C X,Y X,Y ... filled polygon
#   star CX CY R1 R2 N C [TURN]                   N-pointed star, radii R1 (points) and R2
#   dot X Y C           one pixel                 dots C X,Y X,Y ... pixels
#   rows X Y ROW/ROW/...  pixel rows, one character a pixel: the "key" characters, '.' empty
#   use NAME X Y [xS] [m] [f] [r1|r2|r3] [A=B ...]   a shape, scaled S times, mirrored, flipped,
#                       turned r1-r3 quarter turns clockwise, colour A painted B (in that order)
#   copy N [m] [f] [r1|r2|r3] [A=B ...] [at DX DY]   frame N of the same image, transformed, moved
#   outline C           a 1-pixel outline around everything drawn so far
#   clear X Y W H       make a rectangle transparent

COLOURS = {}    # colour names of shapes.txt
KEYS = {}       # "rows" characters of shapes.txt
SHAPES = {}     # name -> Picture
PLTE_SIZES = {} # image id -> PLTE entries of the PNG written
ANIMS = {}      # animation id -> frames per sequence


def resolve_colour(word, lookup):
    if word == '-':
        return None
    if word in lookup:
        return lookup[word]
    if word in COLOURS:
        return COLOURS[word]
    if len(word) == 6:
        try:
            return int(word, 16)
        except ValueError:
            pass
    raise ValueError('unknown colour %r' % word)


def transformed(pic, words, lookup=None):
    for w in words:
        if '=' in w:
            a, b = w.split('=')
            pic = pic.recoloured({resolve_colour(a, lookup or {}): resolve_colour(b, lookup or {})})
        elif w == 'm':
            pic = pic.mirrored()
        elif w == 'f':
            pic = pic.flipped()
        elif w in ('r1', 'r2', 'r3'):
            pic = pic.rotated(int(w[1]))
        elif w.startswith('x'):
            pic = scale_picture(pic, int(w[1:]))
    return pic


def draw_commands(pic, text, lookup=None, frames=()):
    lookup = lookup or {}
    for command in text.split(';'):
        w = command.split()
        if not w:
            continue
        op, a = w[0], w[1:]
        n = lambda i: int(a[i])
        col = lambda i: resolve_colour(a[i], lookup)
        if op == 'rect':
            pic.fill_rect(n(0), n(1), n(2), n(3), col(4))
        elif op == 'clear':
            pic.fill_rect(n(0), n(1), n(2), n(3), None)
        elif op == 'box':
            pic.box(n(0), n(1), n(2), n(3), col(4))
        elif op == 'oval':
            pic.fill_oval(n(0), n(1), n(2), n(3), col(4))
        elif op == 'ring':
            pic.oval_ring(n(0), n(1), n(2), n(3), col(4))
        elif op == 'line':
            pic.line(n(0), n(1), n(2), n(3), col(4), n(5) if len(a) > 5 else 1)
        elif op == 'poly':
            pts = [tuple(int(v) for v in p.split(',')) for p in a[1:]]
            pic.polygon(pts, col(0))
        elif op == 'star':
            pic.star(n(0), n(1), float(a[2]), float(a[3]), n(4), col(5), float(a[6]) if len(a) > 6 else 0)
        elif op == 'dot':
            pic.set(n(0), n(1), col(2))
        elif op == 'dots':
            c = col(0)
            for p in a[1:]:
                x, y = (int(v) for v in p.split(','))
                pic.set(x, y, c)
        elif op == 'rows':
            x0, y0 = n(0), n(1)
            for dy, row in enumerate(a[2].split('/')):
                for dx, ch in enumerate(row):
                    if ch != '.':
                        pic.set(x0 + dx, y0 + dy, resolve_colour(KEYS[ch], lookup) if ch in KEYS else lookup[ch])
        elif op == 'use':
            pic.blit(transformed(SHAPES[a[0]], a[3:], lookup), n(1), n(2))
        elif op == 'copy':
            rest, dx, dy = a[1:], 0, 0
            if 'at' in rest:
                i = rest.index('at')
                dx, dy, rest = int(rest[i + 1]), int(rest[i + 2]), rest[:i]
            pic.blit(transformed(frames[n(0)], rest, lookup), dx, dy)
        elif op == 'outline':
            outline(pic, pic.width, pic.height, col(0))
        else:
            raise ValueError('unknown command %r' % op)


class Art:
    """An image made of equal frames: frames[i] lies at ((i % cols) * w, (i // cols) * h)."""

    def __init__(self, image_id, w, h, cols):
        self.id, self.w, self.h, self.cols = image_id, w, h, cols
        self.frames, self.plte = [], []

    def region(self, i):
        return (i % self.cols) * self.w, (i // self.cols) * self.h, self.w, self.h

    def picture(self):
        cols = self.cols or len(self.frames)
        self.cols = cols
        rows = (len(self.frames) + cols - 1) // cols
        image = Picture(self.w * cols, self.h * rows)
        for i, f in enumerate(self.frames):
            image.blit(f, (i % cols) * self.w, (i // cols) * self.h)
        return image


def read_shapes(path):
    """Read shapes.txt: colour names, keys, shapes and images; returns {id: Art}."""
    arts = {}
    current = None          # Picture being drawn
    art = None
    name = os.path.relpath(path, ROOT)
    for number, line in read_lines(path):
        words = line.split()
        try:
            if words[0] == 'colour':
                for k, v in zip(words[1::2], words[2::2]):
                    COLOURS[k] = int(v, 16)
            elif words[0] == 'key':
                for k, v in zip(words[1::2], words[2::2]):
                    KEYS[k] = v
            elif words[0] == 'shape':
                art = None
                current = SHAPES[words[1]] = Picture(int(words[2]), int(words[3]))
            elif words[0] == 'image':
                image_id = int(words[1])
                if image_id in arts:
                    fail('%s:%d: image %d twice' % (name, number, image_id))
                art = arts[image_id] = Art(image_id, int(words[2]), int(words[3]), int(words[4]) if len(words) > 4 else 0)
                current = None
            elif words[0] == 'plte':
                art.plte = [resolve_colour(w, {}) for w in words[1:]]
            elif words[0] == 'frame':
                current = Picture(art.w, art.h)
                art.frames.append(current)
            else:
                draw_commands(current, line, frames=art.frames if art else ())
        except (ValueError, KeyError, IndexError, AttributeError, TypeError) as e:
            fail('%s:%d: %s (%r)' % (name, number, e, line))
    return arts


def save_art(art):
    image = art.picture()
    n = image.save('%d.png' % art.id, art.plte)
    return image, n


# ---------------------------------------------------------------------------------------------
# Sims (sim.txt): the five layers of CharacterView, the minigame Sim, the editor pictures

OUTLINE = 0x2a1e2e
# slot colours: PLTE entries 1.. of each layer, replaced by the layer's palette
SKIN, SKIN2 = 0xf2c6a0, 0xd09a6e
HAIR, HAIR2, HAIR3 = 0x6a3c1a, 0x4a2810, 0xff5078
SHIRT, SHIRT2 = 0xd03030, 0x9a2020
PANTS, PANTS2 = 0x3050a0, 0x203870
ACC, ACC2, ACC3 = 0xc02020, 0x801010, 0xffd83a
EYE, MOUTH, WHITE, SHOE, SOCK, TIGHTS, BUTTON = 0x1a1a2a, 0xb03a3a, 0xffffff, 0x3a2a22, 0xf0f0f0, 0x4a4a5a, 0xffd83a
LAYER_SLOTS = {'head': [SKIN, SKIN2], 'hair': [HAIR, HAIR2, HAIR3], 'torso': [SHIRT, SHIRT2],
               'legs': [PANTS, PANTS2], 'acc': [ACC, ACC2, ACC3]}
SIM_W, SIM_H = 20, 38
GAME_HAIR = {HAIR: 0x5a3014, HAIR2: 0x40220e, HAIR3: 0x5a3014}


def read_sim():
    arms, legs, anims = {}, {}, {}
    for number, line in read_lines(os.path.join(RES, 'sim.txt')):
        words = line.split()
        pos = lambda ws: [tuple(int(v) for v in w.split(',')) for w in ws]
        if words[0] == 'arms':
            arms[(words[1], words[2])] = pos(words[3:])
        elif words[0] == 'legs':
            legs[(words[1], words[2])] = pos(words[3:])
        elif words[0] == 'anim':
            seq = int(words[2].rstrip(':'))
            frames = []
            for text in line.split(':', 1)[1].split('|'):
                f = text.split()
                frame = {'view': f[0], 'arms': f[1], 'legs': f[2], 'b': 0, 'h': 0}
                for extra in f[3:]:
                    frame[extra[0]] = int(extra[1:])
                frames.append(frame)
            anims.setdefault(words[1], {})[seq] = frames
        else:
            fail('sim.txt:%d: cannot read %r' % (number, line))
    return arms, legs, {k: [v[i] for i in sorted(v)] for k, v in anims.items()}


class SimDrawer:
    """Draws one layer of the Sim for one frame on a 20 x 38 picture (in the slot colours)."""

    def __init__(self, arms, legs):
        self.arms, self.legs = arms, legs

    def pose(self, frame):
        view = 'R' if frame['view'] in ('R', 'L') else frame['view']
        hands = self.arms.get((frame['arms'], 'R' if view == 'R' else 'F'))
        ankles = self.legs.get((frame['legs'], 'R' if view == 'R' else 'F'))
        if hands is None or ankles is None:
            fail('sim.txt: no pose %s/%s in view %s' % (frame['arms'], frame['legs'], view))
        return view, hands, ankles

    @staticmethod
    def shoulders(view, compact):
        if view == 'R':
            return [(10, 18)]
        return [(6, 17), (13, 17)] if compact else [(5, 17), (14, 17)]

    def layer(self, kind, style, compact, frame):
        view, hands, ankles = self.pose(frame)
        pic = Picture(SIM_W, SIM_H)
        getattr(self, 'draw_' + kind)(pic, view, hands, ankles, style, compact, frame)
        if frame['view'] == 'L':
            pic = pic.mirrored()
        if pic.bounds():
            outline(pic, pic.width, pic.height, OUTLINE)
        return pic

    # head and arms -------------------------------------------------------------------------
    def draw_head(self, pic, view, hands, ankles, style, compact, frame):
        for (sx, sy), (hx, hy) in zip(self.shoulders(view, compact), hands):
            pic.line(sx, sy, hx, hy, SKIN, 2)
            pic.fill_oval(hx - 1, hy - 1, 3, 3, SKIN)
            pic.set(hx, hy + 1, SKIN2)
        h = frame['h']
        if view == 'R':
            pic.fill_oval(4, 3 + h, 12, 13, SKIN)
            pic.fill_rect(8, 9 + h, 1, 2, SKIN2)
            pic.fill_rect(13, 9 + h, 1, 2, EYE)
            pic.set(16, 11 + h, SKIN)
            pic.set(14, 13 + h, MOUTH)
        else:
            pic.fill_oval(3, 3 + h, 14, 13, SKIN)
            pic.fill_rect(2, 9 + h, 1, 2, SKIN)
            pic.fill_rect(17, 9 + h, 1, 2, SKIN)
            if view == 'F':
                pic.fill_rect(7, 9 + h, 1, 2, EYE)
                pic.fill_rect(12, 9 + h, 1, 2, EYE)
                pic.fill_rect(9, 13 + h, 2, 1, MOUTH)
        for x in range(SIM_W):
            for y in (14 + h, 15 + h):
                if pic.get(x, y) == SKIN and y - h >= 14 and 3 <= x <= 16:
                    pic.set(x, y, SKIN2)

    # hair: 0 long (57), 1 short (58), 2 spiky (59) ----------------------------------------
    def draw_hair(self, pic, view, hands, ankles, style, compact, frame):
        h = frame['h']
        if view == 'R':
            pic.fill_oval(4, 2 + h, 12, 6, HAIR)
            pic.fill_rect(4, 6 + h, 4, 6 if style != 0 else 13, HAIR)
            pic.fill_rect(4, 11 + h if style != 0 else 18 + h, 4, 1, HAIR2)
        elif view == 'B':
            pic.fill_oval(3, 2 + h, 14, 11, HAIR)
            if style == 0:
                pic.fill_rect(2, 8 + h, 16, 11, HAIR)
            pic.fill_rect(4, (11 if style else 18) + h, 12, 1, HAIR2)
        else:
            pic.fill_oval(3, 2 + h, 14, 6, HAIR)
            pic.fill_rect(3, 6 + h, 2, 3, HAIR)
            pic.fill_rect(15, 6 + h, 2, 3, HAIR)
            pic.fill_rect(5, 7 + h, 10, 1, HAIR2)
            pic.fill_rect(9, 7 + h, 2, 1, HAIR)
            if style == 0:
                pic.fill_rect(2, 6 + h, 3, 13, HAIR)
                pic.fill_rect(15, 6 + h, 3, 13, HAIR)
                pic.fill_rect(2, 18 + h, 3, 1, HAIR2)
                pic.fill_rect(15, 18 + h, 3, 1, HAIR2)
        if style == 2:
            for x in (3, 7, 11, 15) if view != 'R' else (5, 9, 13):
                pic.polygon([(x - 2, 4 + h), (x + 1, -1 + h), (x + 3, 4 + h)], HAIR)
                pic.set(x, h, HAIR3)
        elif style == 0:
            pic.fill_rect(4 if view != 'R' else 6, 3 + h, 12 if view != 'R' else 8, 1, HAIR3)
        else:
            pic.line(6 if view != 'R' else 8, 3 + h, 8 if view != 'R' else 10, 5 + h, HAIR3)

    # accessories, held in the picture's right hand (the editor paints them before the hair, the
    # town after it: a thing in the hand looks right both ways; the swatches are the accessory tables of Updatable):
    # 0 balloon (76), 1 ice cream (78), 2 handbag with a clasp (77)
    def draw_acc(self, pic, view, hands, ankles, style, compact, frame):
        hx, hy = hands[-1]
        if style == 0:
            pic.line(hx, hy - 1, hx + 2, hy - 7, 0x505050)
            pic.fill_oval(hx, hy - 13, 5, 7, ACC)
            pic.set(hx + 1, hy - 12, 0xffffff)
            pic.fill_rect(hx + 1, hy - 7, 3, 1, ACC2)
        elif style == 1:
            pic.polygon([(hx + 1, hy - 1), (hx + 5, hy - 1), (hx + 3, hy + 4)], 0xd8a050)
            pic.fill_oval(hx + 1, hy - 5, 4, 4, ACC)
            pic.fill_rect(hx + 1, hy - 2, 4, 1, ACC2)
        else:
            pic.line(hx, hy + 1, hx, hy + 2, ACC2)
            pic.line(hx + 3, hy + 1, hx + 3, hy + 2, ACC2)
            pic.fill_rect(hx - 1, hy + 2, 6, 4, ACC)
            pic.fill_rect(hx - 1, hy + 5, 6, 1, ACC2)
            pic.fill_rect(hx + 1, hy + 3, 2, 1, ACC3)

    # torso: regular 0 T-shirt, 1 shirt, 2 striped top, 3 jacket; compact 0 blouse, 1 dress,
    # 2 belted top, 3 top with a heart ------------------------------------------------------
    def draw_torso(self, pic, view, hands, ankles, style, compact, frame):
        left, right = (7, 12) if compact else (6, 13)
        if view == 'R':
            left, right = 7, 12
        pic.fill_rect(left, 16, right - left + 1, 11, SHIRT)
        pic.set(left, 16, None)
        pic.set(right, 16, None)
        if compact and style in (0, 1):
            flare = 3 if style == 1 else 1
            pic.polygon([(left, 22), (right + 1, 22), (right + 1 + flare, 27), (left - flare, 27)], SHIRT)
            pic.fill_rect(left - flare, 26, right - left + 1 + 2 * flare, 1, SHIRT2)
        else:
            pic.fill_rect(left, 26, right - left + 1, 1, SHIRT2)
        # how far down the arm the sleeve goes (a long sleeve stops short of the hand: the sleeve's
        # outline would hide it, the torso being painted after the arms)
        sleeve = {(False, 0): 0.35, (False, 1): 0.6, (False, 2): 0.0, (False, 3): 0.6,
                  (True, 0): 0.3, (True, 1): 0.3, (True, 2): 0.6, (True, 3): 0.0}[(compact, style)]
        for (sx, sy), (hx, hy) in zip(self.shoulders(view, compact), hands):
            if sleeve > 0:
                ex, ey = round(sx + (hx - sx) * sleeve), round(sy + (hy - sy) * sleeve)
                pic.line(sx, sy, ex, ey, SHIRT, 3 if compact and style == 0 else 2)
                pic.fill_rect(ex, ey, 2, 1, SHIRT2)
        if view == 'F':
            mid = (left + right) // 2
            if not compact and style == 1:
                pic.set(mid, 16, WHITE)
                pic.set(mid + 1, 16, WHITE)
                pic.fill_rect(mid, 19, 1, 1, SHIRT2)
                pic.fill_rect(mid, 22, 1, 1, SHIRT2)
            elif not compact and style == 3:
                pic.fill_rect(mid, 16, 2, 10, WHITE)
                pic.fill_rect(mid - 1, 16, 1, 10, SHIRT2)
                pic.fill_rect(mid + 2, 16, 1, 10, SHIRT2)
            elif compact and style == 3:
                pic.polygon([(mid - 1, 19), (mid + 3, 19), (mid + 1, 22)], WHITE)
            else:
                pic.fill_rect(mid - 1, 16, 4, 1, SHIRT2)
        if not compact and style == 2:
            pic.fill_rect(left, 19, right - left + 1, 1, SHIRT2)
            pic.fill_rect(left, 23, right - left + 1, 1, SHIRT2)
        if compact and style == 2:
            pic.fill_rect(left, 23, right - left + 1, 1, SHIRT2)
            if view == 'F':
                pic.set((left + right) // 2, 23, BUTTON)

    # legs: regular 0 trousers, 1 shorts, 2 flares, 3 overalls; compact 0 skirt, 1 long skirt,
    # 2 slim trousers, 3 shorts ----------------------------------------------------------------
    def draw_legs(self, pic, view, hands, ankles, style, compact, frame):
        hips = [(9, 27), (10, 27)] if view == 'R' else [(7, 27), (12, 27)]
        slim = compact and style in (0, 1, 2, 3)
        for i, ((hx, hy), (ax, ay)) in enumerate(zip(hips, ankles)):
            far = view == 'R' and i == 0
            pants = PANTS2 if far else PANTS
            width = 2 if slim else 3
            if compact and style in (0, 3) or not compact and style == 1:
                knee = (hx + (ax - hx) * 4 // 9, hy + (ay - hy) * 4 // 9)
                pic.line(hx, hy, ax, ay, TIGHTS if compact and style == 0 else SOCK, 2)
                if not compact:
                    pic.line(hx, hy, knee[0], knee[1], pants, 3)
            else:
                pic.line(hx, hy, ax, ay, pants, width)
                if not compact and style == 2:
                    pic.fill_rect(ax - 2, ay - 1, 5, 2, pants)
            if view == 'R':
                pic.fill_rect(ax - 1, ay + 1, 4, 2, SHOE)
            else:
                pic.fill_rect(ax - 2 if i == 0 else ax - 1, ay + 1, 4, 2, SHOE)
        if view != 'R' and not (compact and style in (0, 1, 3)):
            pic.fill_rect(9, 27, 2, 2, PANTS)
        if compact and style == 0:
            pic.polygon([(6, 26), (14, 26), (16, 32), (4, 32)] if view != 'R' else [(7, 26), (13, 26), (15, 32), (5, 32)], PANTS)
            pic.fill_rect(4, 31, 12, 1, PANTS2)
        elif compact and style == 1:
            pic.polygon([(6, 26), (14, 26), (17, 36), (3, 36)] if view != 'R' else [(7, 26), (13, 26), (16, 36), (4, 36)], PANTS)
            pic.fill_rect(3, 35, 14, 1, PANTS2)
        elif compact and style == 3:
            pic.fill_rect(6 if view != 'R' else 7, 26, 8 if view != 'R' else 6, 5, PANTS)
            pic.fill_rect(6 if view != 'R' else 7, 30, 8 if view != 'R' else 6, 1, PANTS2)
        elif not compact and style == 3:
            if view == 'R':
                pic.fill_rect(8, 21, 4, 6, PANTS)
                pic.fill_rect(9, 16, 1, 5, PANTS2)
            else:
                pic.fill_rect(7, 21, 6, 6, PANTS)
                pic.fill_rect(7, 16, 1, 5, PANTS2)
                pic.fill_rect(12, 16, 1, 5, PANTS2)
                if view == 'F':
                    pic.set(8, 22, BUTTON)
                    pic.set(11, 22, BUTTON)
        else:
            pic.fill_rect(6 if view != 'R' else 8, 26, 8 if view != 'R' else 4, 1, PANTS2)


class SheetPacker:
    """Collects pictures (trimmed, mirrored copies shared) and lays them out in one image."""

    def __init__(self):
        self.pics = []      # (Picture, key)
        self.keys = {}

    def add(self, pic):
        """-> (index, ox, oy, w, h, transform) or None for an empty picture."""
        b = pic.bounds()
        if b is None:
            return None
        ox, oy, w, h = b
        part = pic.crop(ox, oy, w, h)
        key = tuple(part.pixels) + (w, h)
        if key in self.keys:
            return (self.keys[key], ox, oy, w, h, 0)
        mkey = tuple(part.mirrored().pixels) + (w, h)
        if mkey in self.keys:
            return (self.keys[mkey], ox, oy, w, h, 2)
        self.keys[key] = len(self.pics)
        self.pics.append(part)
        return (len(self.pics) - 1, ox, oy, w, h, 0)

    def layout(self, max_width=256):
        """Shelf packing in the order added; returns (Picture, [(x, y)])."""
        x = y = shelf = width = 0
        places = []
        for p in self.pics:
            if x + p.width > max_width:
                x, y, shelf = 0, y + shelf, 0
            places.append((x, y))
            x += p.width
            shelf = max(shelf, p.height)
            width = max(width, x)
        image = Picture(max(width, 1), max(y + shelf, 1))
        for p, (px, py) in zip(self.pics, places):
            image.blit(p, px, py)
        return image, places


def build_animation(image_id, anim_id, pictures, box, placement, plte):
    """pictures: [sequence: [frame: [Picture ...]]] of whole-box layer pictures; placement(frame
    index data) -> (dx, dy) added to every cell. Packs, saves the PNG and writes the animation."""
    packer = SheetPacker()
    refs = [[[(packer.add(p), d) for p, d in frame] for frame in seq] for seq in pictures]
    image, places = packer.layout()
    PLTE_SIZES[image_id] = image.save('%d.png' % image_id, plte)
    sequences = []
    for seq in refs:
        frames = []
        for frame in seq:
            cells = []
            for ref, (dx, dy) in frame:
                if ref is None:
                    continue
                index, ox, oy, w, h, t = ref
                px, py = places[index]
                cells.append((px, py, w, h, ox + dx, oy + dy, t))
            frames.append(cells or [(0, 0, 0, 0, 0, 0, 0)])
        sequences.append(frames)
    write_animation(anim_id, box, sequences, (image.width, image.height))
    return image


def make_sims():
    """The Sim layers; returns {image id: (w, h)} and the computed sheet rows of the editor."""
    arms, legs, anims = read_sim()
    drawer = SimDrawer(arms, legs)
    sizes, rows = {}, {}
    # (kind, style, compact, town image, town anim, game image, game anim); the minigame Sim has
    # no hair and no accessory layer
    layers = [('head', 0, False, 56, 51, 187, 85),
              ('hair', 0, True, 57, 52, None, None), ('hair', 1, False, 58, 53, None, None),
              ('hair', 2, False, 59, 54, None, None),
              ('acc', 0, False, 76, 71, None, None), ('acc', 1, False, 78, 72, None, None),
              ('acc', 2, True, 77, 73, None, None)]
    for t in range(4):
        layers.append(('torso', t, True, 60 + t, 55 + t, 188 + t, 86 + t))
        layers.append(('torso', t, False, 64 + t, 59 + t, 192 + t, 90 + t))
        layers.append(('legs', t, True, 68 + t, 63 + t, 196 + t, 94 + t))
        layers.append(('legs', t, False, 72 + t, 67 + t, 200 + t, 98 + t))
    for kind, style, compact, town_img, town_anim, game_img, game_anim in layers:
        slots = LAYER_SLOTS[kind]
        seqs = [[[(drawer.layer(kind, style, compact, f), (0, 2 + f['b']))] for f in seq] for seq in anims['town']]
        img = build_animation(town_img, town_anim, seqs, (SIM_W, SIM_H + 2), None, slots)
        sizes[town_img] = (img.width, img.height)
        if game_img is not None:
            def game_layer(f):
                pic = drawer.layer(kind, style, compact, f)
                if kind == 'head':
                    # the minigames paint no hair layer: the head brings a short cut of its own,
                    # in fixed colours after the skin slots
                    hair = drawer.layer('hair', 1, False, f).recoloured(GAME_HAIR)
                    pic = pic.copy()
                    pic.blit(hair, 0, 0)
                return scale_picture(pic, 2)
            seqs = [[[(game_layer(f), (0, 2 * (2 + f['b'])))] for f in seq] for seq in anims['game']]
            img = build_animation(game_img, game_anim, seqs, (2 * SIM_W, 96), None, slots)
            sizes[game_img] = (img.width, img.height)
    sizes.update(make_editor_sheets(drawer, rows))
    sizes.update(make_figures(drawer, anims))
    return sizes, rows, drawer, anims


# fixed looks: the townsfolk (object 1) and the minigame flyer (123)
NPC_LOOK = {SKIN: 0xc08052, SKIN2: 0x9a6440, HAIR: 0x2a1a0e, HAIR2: 0x1a0e06, HAIR3: 0x2a1a0e,
            SHIRT: 0x2aa8a0, SHIRT2: 0x1a7a74, PANTS: 0x6a4a2a, PANTS2: 0x4a3018, ACC: 0xf0c030, ACC2: 0xb08810}
HERO_LOOK = {HAIR3: HAIR}
CANOPY = [0xe8402c, 0xffffff]


def canopy(width, tilt=0):
    """A paraglider wing / parachute seen from the front: red and white stripes."""
    pic = Picture(width, 14)
    pic.fill_oval(0, 0, width, 24, CANOPY[0])
    pic.fill_rect(0, 9, width, 5, None)
    for i, x in enumerate(range(0, width, 6)):
        if i % 2:
            for y in range(9):
                for xx in range(x, x + 6):
                    if pic.get(xx, y) is not None:
                        pic.set(xx, y, CANOPY[1])
    outline(pic, pic.width, pic.height, OUTLINE)
    return pic.rotated(0) if not tilt else pic


def make_figures(drawer, anims):
    sizes = {}
    # 1.png + 1.bin: the townsfolk (the story's NPC objects): S = 4 (type 117 needs 4, type 11 and
    # the place-11 NPC need 2)
    npc = {'head': (0, False), 'hair': (1, False), 'torso': (1, False), 'legs': (0, False)}
    seqs = [[[(sim_figure(drawer, npc, f, NPC_LOOK), (0, 2 + f['b']))] for f in seq] for seq in anims['npc']]
    img = build_animation(1, 1, seqs, (SIM_W, SIM_H + 2), None, [])
    sizes[1] = (img.width, img.height)
    # 123.png + 77.bin: the Sim of the flight game (GameScene2: 0 fly, 1 climb, 2 hit, 3 crash) and
    # of the sky-dive game (GameScreen2: 2 with frame 1 = parachute open, 4 drift left, 5 drift
    # right, 6 free fall, 7 and 8 rolls); box 40 x 56, drawn centred
    hero = {'head': (0, False), 'hair': (1, False), 'torso': (0, False), 'legs': (0, False)}
    frame = lambda view, arms, legs, b=0: {'view': view, 'arms': arms, 'legs': legs, 'b': b, 'h': 0}
    fig = lambda *a: sim_figure(drawer, hero, frame(*a), HERO_LOOK)

    def rigged(body, wing, dy=0):
        pic = Picture(40, 56)
        pic.blit(wing, (40 - wing.width) // 2, dy)
        for x in (6, 33):
            pic.line(x, dy + 12, 20 if x < 20 else 21, 22, 0x505050)
        pic.blit(body, 10, 16)
        return pic

    def centred(body, turn=0):
        pic = Picture(40, 56)
        body = body.crop(*body.bounds()).rotated(turn)
        pic.blit(body, (40 - body.width) // 2, (56 - body.height) // 2)
        return pic
    wing = canopy(38)
    glide = [rigged(fig('L', 'up', 'trail'), wing), rigged(fig('L', 'up', 'stand'), wing)]
    chute = rigged(fig('F', 'up', 'stand'), wing)
    spread = fig('F', 'spread', 'apart')
    shaken = rigged(fig('F', 'hitL', 'apart'), wing.rotated(0), 3)
    one = lambda p, dy=0: [(p, (0, dy))]
    seqs = [[one(glide[0]), one(glide[1], 1)],
            [one(glide[0], 0), one(glide[1], 0)],
            [one(shaken), one(chute)],
            [one(centred(spread, t)) for t in (0, 1, 2, 3)],
            [one(centred(fig('F', 'hitL', 'apart'))), one(centred(fig('F', 'hitL', 'apart')), 1)],
            [one(centred(fig('F', 'hitR', 'apart'))), one(centred(fig('F', 'hitR', 'apart')), 1)],
            [one(centred(spread)), one(centred(fig('F', 'up', 'apart')))],
            [one(centred(spread, t)) for t in (0, 3, 2, 1)],
            [one(centred(spread, t)) for t in (0, 1, 2, 3)]]
    img = build_animation(123, 77, seqs, (40, 56), None, [])
    sizes[123] = (img.width, img.height)
    return sizes


def sheet_row(image_id, pictures, box, plte, base=(0, 0), cell=None):
    """Save pictures (whole-box drawings) side by side, trimmed, as image_id; -> sheet row data.
    With cell=(w, h) the pictures are not trimmed but cut to equal cells of that size."""
    placed, x, height = [], 0, 1
    for pic in pictures:
        b = (0, 0, pic.width, pic.height) if cell else (pic.bounds() or (0, 0, 1, 1))
        part = pic.crop(*b)
        placed.append((part, x, b))
        x += part.width
        height = max(height, part.height)
    image = Picture(max(x, 1), height)
    elements = []
    for part, px, (ox, oy, w, h) in placed:
        image.blit(part, px, 0)
        elements.append((px, 0, w, h, oy + base[1], ox + base[0], 0))
    PLTE_SIZES[image_id] = image.save('%d.png' % image_id, plte)
    return (image.width, image.height), (box[0], box[1], len(elements), 1, elements)


def sim_figure(drawer, parts, frame, colours=None):
    """The layers painted in CharacterView's order into one picture. parts: {kind: (style, compact)}
    for kinds head, hair, acc, torso, legs; colours: slot colour -> colour."""
    pic = Picture(SIM_W, SIM_H)
    for kind in ('head', 'hair', 'acc', 'torso', 'legs'):
        if kind in parts:
            style, compact = parts[kind]
            pic.blit(drawer.layer(kind, style, compact, frame), 0, 0)
    return pic.recoloured(colours) if colours else pic


FRONT = {'view': 'F', 'arms': 'down', 'legs': 'stand', 'b': 0, 'h': 0}
ICON_WHITE = {SHIRT: 0xffffff, SHIRT2: 0xb8c4d8, PANTS: 0xffffff, PANTS2: 0xb8c4d8}


def make_editor_sheets(drawer, rows):
    """Editor pictures 84-92 (rows 8-16: the front view twice as big, box 40 x 96 like the minigame
    Sim) and the editor icons 93, 116-120 (rows 17, 26-30)."""
    sizes = {}
    big = lambda kind, style, compact: scale_picture(drawer.layer(kind, style, compact, FRONT), 2)
    box, base = (2 * SIM_W, 96), (0, 4)
    editor = [(84, 8, 'head', [(0, False)]),
              (85, 9, 'torso', [(t, False) for t in range(4)] + [(t, True) for t in range(4)]),
              (86, 10, 'legs', [(t, False) for t in range(4)] + [(t, True) for t in range(4)]),
              (87, 11, 'acc', [(0, False)]), (91, 15, 'acc', [(1, False)]), (92, 16, 'acc', [(2, True)]),
              (88, 12, 'hair', [(1, False)]), (89, 13, 'hair', [(0, True)]), (90, 14, 'hair', [(2, False)])]
    for image_id, row, kind, styles in editor:
        pics = [big(kind, st, c) for st, c in styles]
        sizes[image_id], rows[row] = sheet_row(image_id, pics, box, LAYER_SLOTS[kind], base)

    def centred(pic, w, h, scale=1):
        pic = scale_picture(pic.crop(*pic.bounds()), scale)
        out = Picture(w, h)
        out.blit(pic, (w - pic.width) // 2, (h - pic.height) // 2)
        return out

    boy = {'head': (0, False), 'hair': (1, False), 'torso': (0, False), 'legs': (0, False)}
    girl = {'head': (0, True), 'hair': (0, True), 'acc': (2, True), 'torso': (0, True), 'legs': (0, True)}
    # 93: the editor tabs (row 17): looks, clothes, trousers, hair and the thing in the hand
    tabs = [centred(sim_figure(drawer, {'head': (0, False), 'hair': (1, False)}, FRONT).crop(0, 0, 20, 17), 24, 24),
            centred(drawer.layer('torso', 0, False, FRONT), 24, 24, 1),
            centred(drawer.layer('legs', 0, False, FRONT), 24, 24, 1),
            centred(drawer.layer('hair', 0, True, FRONT), 24, 24)]
    sizes[93], rows[17] = sheet_row(93, tabs, (24, 24), [], (0, 6), cell=(24, 24))
    # 116, 117: regular / compact body (row 26 plain, row 27 selected: on a yellow disc)
    figures = [centred(sim_figure(drawer, boy, FRONT), 28, 40), centred(sim_figure(drawer, girl, FRONT), 28, 40)]
    sizes[116], rows[26] = sheet_row(116, figures, (28, 40), [], cell=(28, 40))
    lit = []
    for f in figures:
        disc = Picture(28, 40)
        disc.fill_oval(0, 6, 28, 28, 0xffe27a)
        disc.oval_ring(0, 6, 28, 28, 0xd89a00)
        disc.blit(f, 0, 0)
        lit.append(disc)
    sizes[117], rows[27] = sheet_row(117, lit, (28, 40), [], cell=(28, 40))
    # 118: the hair style and accessory cyclers (row 28), on the round buttons
    cyclers = [centred(drawer.layer('hair', 2, False, FRONT), 16, 16),
               centred(drawer.layer('acc', 0, False, FRONT), 16, 16)]
    sizes[118], rows[28] = sheet_row(118, cyclers, (16, 16), [], cell=(16, 16))
    # 119: torso styles (row 29), 120: leg styles, regular then compact (row 30), in white
    shirts = [centred(drawer.layer('torso', t, False, FRONT).recoloured(ICON_WHITE), 16, 16) for t in range(4)]
    sizes[119], rows[29] = sheet_row(119, shirts, (16, 16), [], cell=(16, 16))
    trousers = [centred(drawer.layer('legs', t, c, FRONT).recoloured(ICON_WHITE).crop(0, 14, 20, 24), 16, 16)
                for c in (False, True) for t in range(4)]
    sizes[120], rows[30] = sheet_row(120, trousers, (16, 16), [], cell=(16, 16))
    return sizes


# ---------------------------------------------------------------------------------------------
# Tilesets 48.png and 186.png (tiles.txt)

def read_tiles():
    """-> (palettes {image id: {key: colour}}, tiles [(index, name, commands)])."""
    palettes, tiles = {}, []
    for number, line in read_lines(os.path.join(RES, 'tiles.txt')):
        head, _, body = line.partition(':')
        words = head.split()
        if words[0] == 'palette':
            palettes[int(words[1])] = {k: int(v, 16) for k, v in (w.split('=') for w in body.split())}
        else:
            index, name = int(words[0]), words[1]
            if index != len(tiles):
                fail('tiles.txt:%d: tile %d is out of order' % (number, index))
            tiles.append((index, name, body))
    return palettes, tiles


def make_tiles():
    palettes, tiles = read_tiles()
    sizes = {}
    for image_id, lookup in palettes.items():
        strip = Picture(8, 8 * len(tiles))
        for index, name, body in tiles:
            tile = Picture(8, 8)
            try:
                draw_commands(tile, body, lookup)
            except (ValueError, KeyError, IndexError) as e:
                fail('tiles.txt: tile %d %s: %s' % (index, name, e))
            strip.blit(tile, 0, 8 * index)
        PLTE_SIZES[image_id] = strip.save('%d.png' % image_id)
        sizes[image_id] = (strip.width, strip.height)
    return sizes


# ---------------------------------------------------------------------------------------------
# The organiser's overview map: 99.png (sheet row 60) and the place markers (row 54, image 171)

PLACE_ROOMS = [6, 3, 4, 5, 12, 7, 2, 8, 13, 9]     # LevelTables.taskLocations: place i is room taskLocations[i]
OVERVIEW_MAX = (148, 140)                          # the map tab's white area (drawTabFrame)


def read_map(map_id):
    """(W, H, cells) of the map file ID.bin in the output, or None if it is not made (yet)."""
    path = os.path.join(OUT, '%d.bin' % map_id)
    if not os.path.exists(path):
        return None
    data = open(path, 'rb').read()
    w, h = struct.unpack('>hh', data[3:7])
    cells = struct.unpack('>%dH' % (w * h), data[7:7 + 2 * w * h])
    return w, h, cells


def read_places(node_id):
    """{node type: (x, y)} of the path ends in the node file ID.bin (first found), or {}."""
    path = os.path.join(OUT, '%d.bin' % node_id)
    if not os.path.exists(path):
        return {}
    data, places = open(path, 'rb').read(), {}
    try:
        pos = 2
        for _ in range(data[1]):
            n = struct.unpack('>b', data[pos:pos + 1])[0]
            pos += 1
            for _ in range(n):
                x, y, t = struct.unpack('>hhB', data[pos:pos + 5])
                pos += 5
                places.setdefault(t, (x, y))
    except (struct.error, IndexError):
        pass
    return places


def tile_colours(image_id):
    """The average colour of each tile of tileset image_id (tiles.txt)."""
    palettes, tiles = read_tiles()
    out = []
    for index, name, body in tiles:
        tile = Picture(8, 8)
        draw_commands(tile, body, palettes[image_id])
        cs = [c for c in tile.pixels if c is not None] or [0]
        out.append(tuple(sum(rgb(c)[k] for c in cs) // len(cs) for k in range(3)))
    return out


def make_overview(marker_art):
    """99.png: both maps side by side, scaled to fill the map tab (from 48.bin and 81.bin when they
    exist, else a plain placeholder of 48 x 40 and 32 x 34 tiles); row 60: element 0 the town,
    element 1 the area (their size is what the player marker is scaled to); row 54: the ten
    place markers where the nodes of their rooms are (49.bin, 82.bin), in the same box."""
    maps = []
    for map_id, image_id, size in ((48, 48, (48, 40)), (81, 186, (32, 34))):
        m = read_map(map_id)
        if m is None:
            w, h = size
            m = (w, h, [3 if (x == w // 2 or y == h // 2) else 0 for y in range(h) for x in range(w)])
        maps.append((m, tile_colours(image_id)))
    gap = 6
    (w1, h1, _), (w2, h2, _) = maps[0][0], maps[1][0]
    k = min(3.0, (OVERVIEW_MAX[0] - gap) / float(w1 + w2), OVERVIEW_MAX[1] / float(max(h1, h2)))
    sizes = [(max(1, int(w * k)), max(1, int(h * k))) for (w, h, _), _ in maps]
    box = (sizes[0][0] + gap + sizes[1][0], max(sizes[0][1], sizes[1][1]))
    image = Picture(sizes[0][0] + sizes[1][0], box[1])
    elements, x0 = [], 0
    offsets = [(0, (box[1] - sizes[0][1]) // 2), (sizes[0][0] + gap, (box[1] - sizes[1][1]) // 2)]
    for ((w, h, cells), colours), (sw, sh), (ox, oy) in zip(maps, sizes, offsets):
        for y in range(sh):
            for x in range(sw):
                t = cells[int(y / k) * w + int(x / k)] & 0x1fff
                r, g, b = colours[t] if t < len(colours) else (0, 0, 0)
                image.set(x0 + x, y, r << 16 | g << 8 | b)
        elements.append((x0, 0, sw, sh, oy, ox, 0))
        x0 += sw
    PLTE_SIZES[99] = image.save('99.png', [])
    overview = (box[0], box[1], 2, 1, elements)
    # the markers, in the overview's box
    places = [read_places(49), read_places(82)]
    marks = [[], []]
    for i, room in enumerate(PLACE_ROOMS):
        for m, ((w, h, _), _) in enumerate(maps):
            if room in places[m]:
                x, y = places[m][room]
                x = offsets[m][0] + x * sizes[m][0] // (8 * w)
                y = offsets[m][1] + y * sizes[m][1] // (8 * h)
                break
        else:
            x, y = offsets[0][0] + sizes[0][0] * (i + 1) // 11, offsets[0][1] + sizes[0][1] // 2
        marks[0].append((x - marker_art.w // 2, y - marker_art.h // 2))
    marker_elements = []
    for row in range(2):
        for i in range(10):
            sx, sy, w, h = marker_art.region(row * 10 + i)
            ox, oy = marks[0][i]
            marker_elements.append((sx, sy, w, h, oy, ox, 0))
    markers = (box[0], box[1], 10, 2, marker_elements)
    return (image.width, image.height), overview, markers


# ---------------------------------------------------------------------------------------------
# Music (music.txt): small standard MIDI files

NOTE_NAMES = {'C': 0, 'D': 2, 'E': 4, 'F': 5, 'G': 7, 'A': 9, 'B': 11}


def midi_varlen(n):
    out = [n & 0x7f]
    n >>= 7
    while n:
        out.insert(0, 0x80 | n & 0x7f)
        n >>= 7
    return bytes(out)


def make_music():
    """Each line "ID PROGRAM TEMPO: NOTE:LEN ..." -> ID.mid (format 0, 96 ticks a quarter).
    NOTE is C4 (middle C), F#5, Bb3 ... or r (rest), a chord is notes joined by '+'; LEN is in
    eighths (default 1)."""
    made_ids = []
    for number, line in read_lines(os.path.join(RES, 'music.txt')):
        head, _, body = line.partition(':')
        music_id, program, tempo = (int(v) for v in head.split())
        events = b''
        events += b'\x00\xff\x51\x03' + struct.pack('>I', 60000000 // tempo)[1:]
        events += b'\x00' + bytes([0xc0, program])
        wait = 0
        for token in body.split():
            name, _, length = token.partition(':')
            ticks = 48 * int(length or 1)
            if name == 'r':
                wait += ticks
                continue
            keys = []
            for note in name.split('+'):
                pitch = NOTE_NAMES[note[0]] + (1 if '#' in note else -1 if 'b' in note[1:] else 0)
                keys.append(12 * (int(note.lstrip('ABCDEFG#b')) + 1) + pitch)
            for i, key in enumerate(keys):
                events += midi_varlen(wait if i == 0 else 0) + bytes([0x90, key, 100])
            wait = 0
            for i, key in enumerate(keys):
                events += midi_varlen(ticks if i == 0 else 0) + bytes([0x80, key, 0])
        events += midi_varlen(wait) + b'\xff\x2f\x00'
        data = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
                + b'MTrk' + struct.pack('>I', len(events)) + events)
        write('%d.mid' % music_id, data)
        made_ids.append(music_id)
    return made_ids


# ---------------------------------------------------------------------------------------------
# 84.bin: sheet rows

def make_sheets(font_rows, image_sizes, computed_rows=None):
    computed_rows = computed_rows or {}
    rows = {}
    for number, line in read_lines(os.path.join(RES, 'sheets.txt')):
        words = line.split()
        row = int(words[0])
        if row in rows:
            fail('sheets.txt:%d: row %d twice' % (number, row))
        image = None if words[1] == '-' else int(words[1])
        if words[2] == 'font':
            rows[row] = (image, font_rows[image])
            continue
        if words[2] == 'computed':
            if row not in computed_rows:
                fail('sheets.txt:%d: row %d is not computed by the script' % (number, row))
            rows[row] = (image, computed_rows[row])
            continue
        c, r, cw, ch = (int(v) for v in words[2:6])
        nums = []
        for v in words[6:10]:
            if not v.lstrip('-').isdigit():
                break
            nums.append(int(v))
        box_w, box_h = (nums[0], nums[1]) if len(nums) >= 2 else (cw, ch)
        off_x, off_y = (nums[2], nums[3]) if len(nums) >= 4 else (0, 0)
        rest = words[6 + len(nums):]
        step, at, one = (0, 0), [], False
        i = 0
        while i < len(rest):
            if rest[i] == 'one':
                one = True
            elif rest[i] == 'step':
                step = (int(rest[i + 1]), int(rest[i + 2]))
                i += 2
            elif rest[i] == 'at':
                while i + 1 < len(rest) and ',' in rest[i + 1]:
                    at.append(tuple(int(v) for v in rest[i + 1].split(',')))
                    i += 1
            else:
                break       # the comment
            i += 1
        elements = []
        for rr in range(r):
            for cc in range(c):
                k = rr * c + cc
                ox, oy = at[k] if k < len(at) else (off_x + k * step[0], off_y + k * step[1])
                sx, sy = (0, 0) if one else (cc * cw, rr * ch)
                elements.append((sx, sy, cw, ch, oy, ox, 0))
        rows[row] = (image, (box_w, box_h, c, r, elements))
    count = max(rows) + 1
    missing = [r for r in range(count) if r not in rows]
    if missing:
        fail('sheets.txt: rows %s are missing' % missing)
    payloads = []
    for r in range(count):
        image, (box_w, box_h, c, rr, elements) = rows[r]
        if image in image_sizes:
            iw, ih = image_sizes[image]
            for e in elements:
                if e[0] < 0 or e[1] < 0 or e[0] + e[2] > iw or e[1] + e[3] > ih:
                    fail('sheet row %d: element %s lies outside %d.png (%dx%d)' % (r, e[:4], image, iw, ih))
        elif image is not None:
            need_w = max(e[0] + e[2] for e in elements)
            need_h = max(e[1] + e[3] for e in elements)
            todo.append('%d:%d.png>=%dx%d' % (r, image, need_w, need_h))
        data = struct.pack('>BBBB', box_w, box_h, c, rr)
        for sx, sy, w, h, oy, ox, t in elements:
            data += struct.pack('>hhhhhhB', sx, sy, w, h, oy, ox, t)
        payloads.append(data)
    header = 2 + 3 * (count + 1)
    offsets, position = [], header
    for p in payloads:
        offsets.append(position)
        position += len(p)
    offsets.append(position)
    out = struct.pack('>H', count) + b''.join(struct.pack('>I', o)[1:] for o in offsets) + b''.join(payloads)
    write('84.bin', out)



# ---------------------------------------------------------------------------------------------
# 74.bin: palettes

def make_palettes():
    count, palettes, applies = None, {}, []
    for number, line in read_lines(os.path.join(RES, 'palettes.txt')):
        if line.startswith('count '):
            count = int(line.split()[1])
            continue
        key, _, values = line.partition(':')
        if key.startswith('apply '):
            applies.append((parse_ids(key.split()[1:]), parse_ids(values.split())))
            continue
        if int(key) in palettes:
            fail('palettes.txt:%d: palette %s twice' % (number, key))
        palettes[int(key)] = [colour(v) for v in values.split()]
    out = b''
    for p in range(count):
        entries = palettes.get(p, [])
        out += bytes([len(entries)]) + b''.join(bytes(rgb(c)) for c in entries)
    write('74.bin', out)
    return palettes, applies


def check_palettes(palettes, applies):
    """The PLTE-length rule: a palette written over an image needs that many PLTE entries."""
    for images, ids in applies:
        for image in images:
            if image not in PLTE_SIZES:
                fail('palettes.txt: image %d (apply) is not made by the script' % image)
            for p in ids:
                if len(palettes.get(p, [])) > PLTE_SIZES[image]:
                    fail('palette %d has %d entries, %d.png only %d PLTE entries'
                         % (p, len(palettes[p]), image, PLTE_SIZES[image]))


# ---------------------------------------------------------------------------------------------
# String tables: 448 x DataOutputStream.writeUTF

def java_utf(text):
    data = bytearray()
    for ch in text:
        c = ord(ch)
        if c > 0xffff:
            fail('%r is outside the BMP' % ch)
        if 1 <= c <= 0x7f:
            data.append(c)
        elif c <= 0x7ff:
            data += bytes([0xc0 | c >> 6, 0x80 | c & 0x3f])
        else:
            data += bytes([0xe0 | c >> 12, 0x80 | c >> 6 & 0x3f, 0x80 | c & 0x3f])
    return struct.pack('>H', len(data)) + bytes(data)


def char_index(charset, c):
    """TextRenderer.charIndex: the character, else its other case."""
    i = charset.find(c)
    if i < 0 and c.islower():
        i = charset.find(c.upper())
    elif i < 0 and c.isupper():
        i = charset.find(c.lower())
    return i


def make_strings(fonts, big_ids):
    big = fonts[0]['charset']
    small = fonts[1]['charset']
    for lang in LANGUAGES:
        path = os.path.join(RES, 'strings', lang + '.txt')
        texts = {}
        for number, line in read_lines(path):
            key, _, text = line.partition(' ')
            if len(text) >= 2 and text[0] == '"' and text[-1] == '"':
                text = text[1:-1]
            index = int(key)
            if not 0 <= index < TEXT_COUNT or index in texts:
                fail('%s:%d: bad or repeated id %d' % (path, number, index))
            texts[index] = text
        out = b''
        for index in range(TEXT_COUNT):
            text = texts.get(index, str(index))
            charset = big if index in big_ids else small
            for c in text:
                if c in ' %' + LINE_BREAK:
                    continue
                if char_index(charset, c) < 0:
                    warn('%s.bin t%d: %r is not in the %s font' % (lang, index, c, 'big' if charset is big else 'small'))
            out += java_utf(text)
        write(lang + '.bin', out)
        filled.append('%s: %d texts' % (lang, len(texts)))



# ---------------------------------------------------------------------------------------------
# Animations (anim/ID.txt) for Animation.load, format 2

def make_animation(anim_id, image_size, art=None):
    """Read anim/ID.txt. A cell is "srcX srcY w h [dx dy [transform]]", or "#N[@dx,dy][/t]": frame N
    of the image's frame grid (art: the Art of shapes.txt) drawn at dx, dy with transform t."""
    path = os.path.join(RES, 'anim', '%d.txt' % anim_id)
    box, sequences = None, []
    for number, line in read_lines(path):
        if line.startswith('box '):
            box = tuple(int(v) for v in line.split()[1:3])
        elif line.startswith('image '):
            pass
        elif line.startswith('sequence '):
            frames = []
            for frame in line[len('sequence '):].split('|'):
                cells = []
                for cell in frame.split(';'):
                    cell = cell.strip()
                    if cell.startswith('#'):
                        t = 0
                        if '/' in cell:
                            i = cell.index('/')
                            t, cell = int(cell[i + 1]), cell[:i] + cell[i + 2:]
                        dx = dy = 0
                        if '@' in cell:
                            cell, at = cell.split('@')
                            dx, dy = (int(v) for v in at.split(','))
                        sx, sy, w, h = art.region(int(cell[1:]))
                        cells.append((sx, sy, w, h, dx, dy, t))
                        continue
                    v = [int(x) for x in cell.split()]
                    if not 4 <= len(v) <= 7:
                        fail('%s:%d: a cell is "srcX srcY w h [dx dy [transform]]"' % (path, number))
                    cells.append(tuple(v + [0] * (7 - len(v))))
                frames.append(cells)
            sequences.append(frames)
        else:
            fail('%s:%d: cannot read %r' % (path, number, line))
    write_animation(anim_id, box, sequences, image_size)


def write_animation(anim_id, box, sequences, image_size):
    """Write ID.bin for Animation.load (format 2). sequences: [frames: [cells: (sx, sy, w, h, dx, dy, t)]].
    Repeated regions are written as references to their first cell."""
    iw, ih = image_size
    first_use = {}
    body = b''
    cell_count = 0
    for frames in sequences:
        if not frames:
            fail('%d.bin: a sequence needs a frame' % anim_id)
        body += bytes([len(frames)])
        for cells in frames:
            if not 1 <= len(cells) <= 15:
                fail('%d.bin: a frame needs 1-15 cells' % anim_id)
            body += bytes([len(cells)])
            for sx, sy, w, h, dx, dy, t in cells:
                if sx < 0 or sy < 0 or sx + w > iw or sy + h > ih or w > 255 or h > 255:
                    fail('%d.bin: cell %s lies outside the image (%dx%d)' % (anim_id, (sx, sy, w, h), iw, ih))
                if not (0 <= dx <= 255 and 0 <= dy <= 255):
                    fail('%d.bin: cell offset %d,%d is not 0-255 (Animation keeps it as a byte)' % (anim_id, dx, dy))
                region = (sx, sy, w, h)
                if region in first_use:
                    body += struct.pack('>BHHH', 0x80 | t & 7, dx, dy, first_use[region])
                else:
                    first_use[region] = cell_count
                    body += struct.pack('>BHHHHBB', t & 7, dx, dy, sx, sy, w, h)
                cell_count += 1
    # Animation.load keeps a region's number in a byte (cellData[+3]); collidesWith reads it signed
    if cell_count >= 4096 or len(first_use) > 127:
        fail('%d.bin: too many cells (%d) or regions (%d)' % (anim_id, cell_count, len(first_use)))
    head = struct.pack('>BhhBhh', 2, box[0], box[1], len(sequences), cell_count, len(first_use))
    write('%d.bin' % anim_id, head + body)
    ANIMS[anim_id] = [len(f) for f in sequences]


# ---------------------------------------------------------------------------------------------
# The town and the story: the maps 48.bin (town, tileset 48.png) and 81.bin (second area, tileset
# 186.png), the path nodes 49.bin / 82.bin, the objects 50.bin / 83.bin (tables world/town.txt and
# world/area2.txt) and the story 76.bin (story/story.txt), in the layouts GameCanvas2.loadMap,
# loadAreaSize, loadNodes, loadObjects and loadChapters read. Every file is read back the way the
# Java loader reads it (java_load_*), and checked against what the code needs (check_world,
# check_story: see the comments there and at the top of the tables).

WORLD_FILES = ['town.txt', 'area2.txt']
# LevelTables (the code's tables the data must fit)
ITEM_SLOTS = [-1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, -1, -1, -1, 22, 9]
TEXT_RANGES = [(228, 242), (243, 259), (260, 286), (287, 320), (321, 341), (342, 373), (374, 396),
                (397, 406), (407, 416), (-1, -1), (417, 418), (419, 440), (441, 447)]
TASK_LOCATIONS = [6, 3, 4, 5, 12, 7, 2, 8, 13, 9]        # organiser map markers (fast travel)
AREA_PLACES = (8, 9, 13)                          # MenuScreen.handleMapKey: these are in area 186
# texts below 147 that stay loaded in town (GameCanvas2.clearUnusedTexts)
KEPT_LOW_TEXTS = {70, 101, 102, 103, 104, 105, 107, 126, 132, 134, 135, 143}
DIRECTIONS = ['left', 'up', 'right', 'down']


def world_path(name):
    return os.path.join(RES, 'world', name)


def tile_indices():
    """{tile name: index} of tiles.txt (both tilesets have the same tiles at the same indices)."""
    return {name: index for index, name, body in read_tiles()[1]}


def read_world(name):
    path = world_path(name)
    world = {'name': name, 'nodes': {}, 'order': [], 'paths': [], 'digs': [], 'objects': [],
             'legend': {}, 'grid': []}
    in_grid = False
    with open(path, encoding='utf-8') as f:
        lines = list(enumerate(f, 1))
    for number, raw in lines:
        line = raw.rstrip('\r\n')
        if in_grid:
            if line.strip():
                world['grid'].append(line)
            continue
        if not line.strip() or line.lstrip().startswith('#'):
            continue
        words = line.split()
        where = '%s:%d' % (name, number)
        if words[0] == 'map':
            kv = dict(zip(words[2::2], words[3::2]))
            world['map'] = int(words[1])
            world['tileset'] = int(kv['tileset'])
            world['node_file'] = int(kv['nodes'])
            world['object_file'] = int(kv['objects'])
            world['size'] = int(words[-2]), int(words[-1])
        elif words[0] == 'tile':
            world['legend'][words[1]] = words[2]
        elif words[0] == 'node':
            n = words[1]
            if n in world['nodes']:
                fail('%s: node %s twice' % (where, n))
            world['nodes'][n] = (int(words[2]), int(words[3]), int(words[4]))
            world['order'].append(n)
        elif words[0] == 'path':
            a, b = words[1], words[2]
            for n in (a, b):
                if n not in world['nodes']:
                    fail('%s: no node %s' % (where, n))
            via = [tuple(int(v) for v in p.split(',')) for p in words[3:]]
            world['paths'].append((a, b, via))
        elif words[0] == 'dig':
            world['digs'].append((int(words[1]), int(words[2]), int(words[3])))
        elif words[0] == 'object':
            obj = {'res': int(words[1]), 'x': int(words[2]), 'y': int(words[3]), 'type': 0,
                   'depth': None, 'anim': False, 'bg': False, 'pingpong': False, 'interval': 0,
                   'where': where}
            for w in words[4:]:
                if '=' in w:
                    k, v = w.split('=')
                    if k not in ('type', 'depth', 'interval'):
                        fail('%s: unknown key %s' % (where, k))
                    obj[k] = int(v)
                elif w in ('anim', 'bg', 'pingpong'):
                    obj[w] = True
                else:
                    fail('%s: cannot read %r' % (where, w))
            world['objects'].append(obj)
        elif words[0] == 'grid':
            in_grid = True
        else:
            fail('%s: cannot read %r' % (where, line))
    return world


def path_points(world, path):
    a, b, via = path
    na, nb = world['nodes'][a], world['nodes'][b]
    return [(na[0], na[1], na[2])] + [(x, y, 0) for x, y in via] + [(nb[0], nb[1], nb[2])]


def path_cells(points):
    """Tiles under the straight segments between the points."""
    cells = set()
    for (x0, y0, _), (x1, y1, _) in zip(points, points[1:]):
        steps = max(abs(x1 - x0), abs(y1 - y0), 1)
        for i in range(steps + 1):
            x = x0 + (x1 - x0) * i // steps
            y = y0 + (y1 - y0) * i // steps
            cells.add((x // 8, y // 8))
    return cells


def make_map(world, tiles):
    """loadMap: 3 bytes (skipped), s16 W, s16 H, W*H u16 (bits 0-12 tile, 13-15 transform)."""
    w, h = world['size']
    grid = world['grid']
    if len(grid) != h or any(len(row) != w for row in grid):
        fail('%s: the grid must be %d rows of %d letters' % (world['name'], h, w))
    index = {}
    for c, tname in world['legend'].items():
        if tname not in tiles:
            fail('%s: tiles.txt has no tile %s' % (world['name'], tname))
        index[c] = tiles[tname]
    body = b''
    for row in grid:
        for c in row:
            if c not in index:
                fail('%s: grid letter %r has no "tile" line' % (world['name'], c))
            body += struct.pack('>H', index[c])
    return struct.pack('>BBBhh', 0, 0, 0, w, h) + body


def make_nodes(world):
    """loadNodes: s8 sections; section 0: u8 P, P x {s8 n, n x (s16 x, s16 y, u8 type)};
    section 1: u8 G, G x {s8 n, n x (s16 x, s16 y, u8 type)} (buried items)."""
    sections = 2 if world['digs'] else 1
    out = struct.pack('>bB', sections, len(world['paths']))
    for p in world['paths']:
        pts = path_points(world, p)
        if len(pts) > 127:
            fail('%s: a path has too many points' % world['name'])
        out += struct.pack('>b', len(pts))
        for x, y, t in pts:
            out += struct.pack('>hhB', x, y, t)
    if world['digs']:
        out += struct.pack('>Bb', 1, len(world['digs']))
        for x, y, t in world['digs']:
            out += struct.pack('>hhB', x, y, t)
    return out


def object_order(world, sizes):
    objs = []
    for o in world['objects']:
        w, h = sizes(o['res'], o['anim'])
        depth = o['depth'] if o['depth'] is not None else o['y'] + h
        objs.append(dict(o, depth=depth))
    # flat objects first (drawn under the Sim), then the upright ones by depth: the Sim is
    # drawn just before the first upright object whose depth is below its feet
    return sorted(objs, key=lambda o: (0 if o['bg'] else 1, o['depth']))


def make_objects(world, sizes):
    """loadObjects: s8 variant, s16 count, count x 18 bytes:
    s16 x, s16 y, s16 depth, s16 res, s16 -, u8 -, s8 kind (1 animated), u8 ping-pong,
    s8 type, u8 -, u8 flat (background), s16 interval."""
    objs = object_order(world, sizes)
    out = struct.pack('>bh', 0, len(objs))
    for o in objs:
        out += struct.pack('>hhhhhBbBbBBh', o['x'], o['y'], o['depth'], o['res'], 0, 0,
                           1 if o['anim'] else 0, 1 if o['pingpong'] else 0, o['type'], 0,
                           1 if o['bg'] else 0, o['interval'])
    return out


# ---- story ------------------------------------------------------------------------------

def read_story():
    path = os.path.join(RES, 'story', 'story.txt')
    story = {'items': {}, 'flags': {}, 'chapters': {}, 'quests': [], 'qindex': {}}
    quest = None
    with open(path, encoding='utf-8') as f:
        lines = list(enumerate(f, 1))
    for number, raw in lines:
        line = raw.rstrip('\r\n')
        if not line.strip() or line.lstrip().startswith('#'):
            continue
        words = line.split()
        where = 'story.txt:%d' % number
        if words[0] == 'item':
            recipe = [tuple(int(v) for v in w.split(':')) for w in words[3:]]
            story['items'][int(words[1])] = (int(words[2]), recipe)
        elif words[0] == 'flags':
            on, off, cur = [], [], None
            for w in words[2:]:
                if w in ('on', 'off'):
                    cur = on if w == 'on' else off
                else:
                    cur.append(int(w))
            story['flags'][int(words[1])] = (on, off)
        elif words[0] == 'chapter':
            story['chapters'][int(words[1])] = (int(words[2]), words[3:], where)
        elif words[0] == 'quest':
            kv = dict(w.split('=') for w in words[2:])
            quest = {'name': words[1], 'place': int(kv['place']), 'title': int(kv.get('title', 0)),
                     'reward': int(kv['reward']) if 'reward' in kv else -1,
                     'needs': kv['needs'].split(',') if 'needs' in kv else [], 'steps': [],
                     'where': where}
            if quest['name'] in story['qindex']:
                fail('%s: quest %s twice' % (where, quest['name']))
            story['qindex'][quest['name']] = len(story['quests'])
            story['quests'].append(quest)
        elif line[0] in ' \t' and quest is not None:
            step = {'op': int(words[0]), 'arg': 0, 'go': False, 'start': None, 'end': None,
                    'say': [], 'choices': [], 'close': None, 'where': where}
            for w in words[1:]:
                if w == 'go':
                    step['go'] = True
                    continue
                k, v = w.split('=', 1)
                if k == 'arg':
                    step['arg'] = int(v)
                elif k in ('start', 'end'):
                    step[k] = int(v)
                elif k == 'say':
                    step['say'] = [int(t) for t in v.split(',')]
                elif k in ('choice', 'close'):
                    c, _, replies = v.partition('>')
                    entry = (int(c), [int(t) for t in replies.split(',') if t])
                    if k == 'choice':
                        step['choices'].append(entry)
                    else:
                        step['close'] = entry
                else:
                    fail('%s: unknown key %s' % (where, k))
            if step['choices'] and step['close'] is None or step['close'] and not step['choices']:
                fail('%s: a step with choices needs a close=, and the other way round' % where)
            quest['steps'].append(step)
        else:
            fail('%s: cannot read %r' % (where, line))
    return story


def requirement_byte(need, counter_count, where):
    kind, _, value = need.partition(':')
    if kind == 'item':
        return int(value) + 12
    if kind == 'star':
        return counter_count + int(value)
    if kind == 'friend6':
        return counter_count + 10
    if kind == 'friend4':
        return counter_count + 13
    fail('%s: unknown need %r' % (where, need))


def text_short(t):
    return struct.pack('>h', (t if t is not None else 146) - 147)


def make_story(story):
    """loadChapters (GameCanvas2): text ids are stored minus 147, counts are signed bytes.
    s8 CH; CH x {s16 title; s8 q; q x s16 quest}
    s8 Q;  Q x {s8 reward+1; s16 title; s8 T; T x step; s8 r; r x s8 need}
      step := s8 op; s16 start; s16 end; s8 arg; s8 flag(1 = go on); s8 h; h x s16 line;
              s8 c; if c > 0: c x {s16 choice; s8 k; k x s16 reply}, s16 close; s8 m; m x s16
    3 x {s8 n; n x s16}, s8 n; n x s16, s8 n; n x s16   (unused tables: all empty)
    s8 A;  A x {s16 name; s8 p; p x {s8 counter, s8 amount}}   (items, recipes)
    s8 L;  L x {s8 a; a x s8 flag on; s8 b; b x s8 flag off}   (flag groups)"""
    items = story['items']
    item_count = len(items)
    if sorted(items) != list(range(item_count)):
        fail('story: items must be numbered 0..%d' % (item_count - 1))
    counter_count = item_count + 12
    out = struct.pack('>b', 13)
    for place in range(1, 14):
        if place not in story['chapters']:
            fail('story: no chapter %d' % place)
        title, qnames, where = story['chapters'][place]
        out += text_short(title) + struct.pack('>b', len(qnames))
        for q in qnames:
            if q not in story['qindex']:
                fail('%s: no quest %s' % (where, q))
            out += struct.pack('>h', story['qindex'][q])
    out += struct.pack('>b', len(story['quests']))
    for q in story['quests']:
        title = q['title'] or story['chapters'][q['place']][0]
        out += struct.pack('>b', q['reward'] + 1) + text_short(title)
        out += struct.pack('>b', len(q['steps']))
        for s in q['steps']:
            out += struct.pack('>b', s['op']) + text_short(s['start']) + text_short(s['end'])
            out += struct.pack('>bbb', s['arg'], 1 if s['go'] else 0, len(s['say']))
            out += b''.join(text_short(t) for t in s['say'])
            out += struct.pack('>b', len(s['choices']))
            if s['choices']:
                for c, replies in s['choices']:
                    out += text_short(c) + struct.pack('>b', len(replies))
                    out += b''.join(text_short(t) for t in replies)
                c, replies = s['close']
                out += text_short(c) + struct.pack('>b', len(replies))
                out += b''.join(text_short(t) for t in replies)
        needs = [requirement_byte(n, counter_count, q['where']) for n in q['needs']]
        out += struct.pack('>b', len(needs)) + struct.pack('>%db' % len(needs), *needs)
    out += bytes(5)
    out += struct.pack('>b', item_count)
    for i in range(item_count):
        name, recipe = items[i]
        out += text_short(name) + struct.pack('>b', len(recipe))
        for c, n in recipe:
            out += struct.pack('>bb', c, n)
    groups = story['flags']
    out += struct.pack('>b', len(groups))
    for g in range(len(groups)):
        on, off = groups[g]
        out += struct.pack('>b', len(on)) + bytes(on) + struct.pack('>b', len(off)) + bytes(off)
    return out


# ---- readers: the Java loaders, byte by byte ----------------------------------------------

class Stream:
    def __init__(self, data):
        self.data, self.pos = data, 0

    def take(self, fmt):
        size = struct.calcsize(fmt)
        if self.pos + size > len(self.data):
            raise EOFError('read past the end at %d' % self.pos)
        v = struct.unpack_from(fmt, self.data, self.pos)
        self.pos += size
        return v[0] if len(v) == 1 else v

    def byte(self):          # readByte
        return self.take('>b')

    def ubyte(self):         # readUnsignedByte
        return self.take('>B')

    def short(self):         # readShort
        return self.take('>h')


def java_load_map(data):
    s = Stream(data)
    s.byte(); s.byte(); s.byte()
    cols, rows = s.short(), s.short()
    cells = [s.take('>H') for _ in range(cols * rows)]
    return cols, rows, cells


def java_load_nodes(data, collect_start):
    """GameCanvas2.loadNodes: entities (x, y, width, children), paths, bullets."""
    s = Stream(data)
    entities, paths, bullets, start_points = [], [], [], []
    sections = s.byte()
    for section in range(sections):
        if section == 0:
            count = s.byte()
            if count < 0:
                count += 256
            for p in range(count):
                n = s.byte()
                pts = []
                for _ in range(n):
                    x, y, v = s.short(), s.short(), s.byte()
                    pts.append([x, y, v + 256 if v < 0 else v])
                paths.append(pts)
                first, last = pts[0], pts[-1]
                si = ei = -1
                for i, e in enumerate(entities):
                    if e['x'] == first[0] and e['y'] == first[1]:
                        si = i
                        if first[2] != 0:
                            e['width'] = first[2]
                    if e['x'] == last[0] and e['y'] == last[1]:
                        ei = i
                        if last[2] != 0:
                            e['width'] = last[2]
                if si == -1:
                    entities.append({'x': first[0], 'y': first[1], 'width': first[2], 'children': []})
                    si = len(entities) - 1
                if ei == -1:
                    entities.append({'x': last[0], 'y': last[1], 'width': last[2], 'children': []})
                    ei = len(entities) - 1
                entities[si]['children'].append((section, p, ei + 1))
                entities[ei]['children'].append((section, p, -(si + 1)))
        else:
            groups = s.byte()
            if groups < 0:
                groups += 256
            for g in range(groups):
                n = s.byte()
                for _ in range(n):
                    x, y, w = s.short(), s.short(), s.byte()
                    node = {'x': x, 'y': y, 'width': w + 256 if w < 0 else w}
                    if collect_start:
                        start_points.append(node)
                    bullets.append(node)
    if s.pos != len(data):
        raise ValueError('%d bytes left over' % (len(data) - s.pos))
    return entities, paths, bullets, start_points


def java_load_objects(data):
    s = Stream(data)
    variant = s.byte()
    count = s.short()
    objs = []
    for _ in range(count):
        x, y, depth, res, _u1, _u2, kind, pingpong, typ, _u3, flat, interval = s.take('>hhhhhBbBbBBh')
        objs.append({'x': x, 'y': y, 'depth': depth, 'res': res, 'kind': kind,
                     'pingpong': pingpong != 0, 'type': typ, 'bg': flat != 0, 'interval': interval})
    if s.pos != len(data):
        raise ValueError('%d bytes left over' % (len(data) - s.pos))
    return variant, objs


def java_load_chapters(data):
    """GameCanvas2.loadChapters."""
    s = Stream(data)
    chapters = []
    for _ in range(s.byte()):
        title = 147 + s.short()
        quests = [s.short() & 0xff for _ in range(s.byte())]
        quests = [q - 256 if q > 127 else q for q in quests]       # (byte) readShort()
        chapters.append({'title': title, 'scriptIds': quests})
    models = []
    for _ in range(s.byte()):
        m = {'rewardItem': s.byte() - 1, 'noteText': 147 + s.short(), 'steps': [], 'requirements': None}
        t = s.byte()
        for _ in range(max(t, 0)):
            g = {'opcode': s.byte(), 'startText': 147 + s.short(), 'endText': 147 + s.short(),
                 'argument': s.byte(), 'goOn': s.byte() == 1, 'sayLines': None,
                 'choiceTexts': None, 'choiceReplies': None, 'closeText': None, 'closeReplies': None}
            h = s.byte()
            if h > 0:
                g['sayLines'] = [147 + s.short() for _ in range(h)]
            g['choiceCount'] = s.byte()
            if g['choiceCount'] > 0:
                g['choiceTexts'], g['choiceReplies'] = [], []
                for _ in range(g['choiceCount']):
                    g['choiceTexts'].append(147 + s.short())
                    g['choiceReplies'].append([147 + s.short() for _ in range(s.byte())])
                g['closeText'] = 147 + s.short()
                g['closeReplies'] = [147 + s.short() for _ in range(s.byte())]
            m['steps'].append(g)
        r = s.byte()
        if r > 0:
            m['requirements'] = [s.byte() for _ in range(r)]
        models.append(m)
    for _ in range(3):
        for _ in range(s.byte()):
            s.short()
    for _ in range(2):
        for _ in range(s.byte()):
            s.short()
    layers, item_data = [], []
    for _ in range(s.byte()):
        item_data.append(147 + s.short())
        p = s.byte()
        layers.append([(s.byte(), s.byte()) for _ in range(p)] if p > 0 else None)
    rows, table = [], []
    for _ in range(s.byte()):
        rows.append([s.byte() for _ in range(s.byte())])
        table.append([s.byte() for _ in range(s.byte())])
    if s.pos != len(data):
        raise ValueError('%d bytes left over' % (len(data) - s.pos))
    return {'chapters': chapters, 'scripts': models, 'itemRecipes': layers, 'itemTextIds': item_data,
            'flagsToSet': rows, 'flagsToClear': table}


# ---- checks -------------------------------------------------------------------------------

def compute_exits(entities, index):
    """computePaths: the link kept per direction (ignoring the blocked-link reset)."""
    node = entities[index]
    slots = [None] * 4
    best = [0] * 4
    for i, (_, path, other) in enumerate(node['children']):
        e = entities[abs(other) - 1]
        dx, dy = e['x'] - node['x'], e['y'] - node['y']
        if abs(dx) > abs(dy):
            d, v = (0, dx) if dx < best[0] else ((2, dx) if dx > best[2] else (None, 0))
        else:
            d, v = (1, dy) if dy < best[1] else ((3, dy) if dy > best[3] else (None, 0))
        if d is not None:
            if slots[d] is not None:
                warn('node %d,%d: two links to the %s (the nearer one is lost)'
                     % (node['x'], node['y'], DIRECTIONS[d]))
            slots[d] = abs(other) - 1
            best[d] = v
    return slots


def check_world(world, entities, paths, bullets, objs, sizes, cells, cols):
    name = world['name']
    w, h = world['size']
    # every link is kept by computePaths, and the graph is connected
    for i in range(len(entities)):
        slots = compute_exits(entities, i)
        linked = set(abs(c[2]) - 1 for c in entities[i]['children'])
        if linked != set(s for s in slots if s is not None):
            fail('%s: node %d,%d has a link computePaths drops' % (name, entities[i]['x'], entities[i]['y']))
    seen, todo = {0}, [0]
    while todo:
        i = todo.pop()
        for c in entities[i]['children']:
            j = abs(c[2]) - 1
            if j not in seen:
                seen.add(j)
                todo.append(j)
    if len(seen) != len(entities):
        fail('%s: %d nodes cannot be reached' % (name, len(entities) - len(seen)))
    # paths run on path tiles ('#'), inside the map
    for p in world['paths']:
        for c, r in path_cells(path_points(world, p)):
            if not (0 <= c < w and 0 <= r < h):
                fail('%s: path %s-%s leaves the map' % (name, p[0], p[1]))
            if world['grid'][r][c] != '#':
                fail('%s: path %s-%s runs over %r at tile %d,%d' % (name, p[0], p[1], world['grid'][r][c], c, r))
    for x, y, t in world['digs']:
        if not any(e['x'] == x and e['y'] == y for e in entities) and \
                not any((x // 8, y // 8) in path_cells(pts) for pts in paths):
            fail('%s: buried item at %d,%d is not on a path' % (name, x, y))
        if not 61 <= t <= 69:
            fail('%s: buried item type %d' % (name, t))
    types = [e['width'] for e in entities]
    for e in entities:
        t = e['width']
        # arriving at a house opens its talk menu, and "Leave" walks the Sim off along the first
        # link: a house on the way to somewhere else would stop every walk there
        if 1 <= t <= 13 and len(e['children']) != 1:
            fail('%s: the house of place %d must be a dead end' % (name, t))
        if t == 1:
            other = entities[abs(e['children'][0][2]) - 1]
            if other['x'] <= e['x'] or abs(other['x'] - e['x']) <= abs(other['y'] - e['y']):
                fail('%s: the mayor\'s node needs its way out to the right (opcode 39)' % name)
        # the gate cut-scene uses gateAnimation, which startGame makes only in the second area
        if t in (56, 57) and world['tileset'] != 186:
            fail('%s: gates 56/57 work only in the second area' % name)
        if t in (56, 57) and not any(o['type'] == 11 and o['kind'] == 1 for o in objs):
            fail('%s: a gate needs an animated type-11 object (its cut-scene)' % name)
    for o in objs:
        ow, oh = sizes(o['res'], o['kind'] == 1)
        if o['x'] < 0 or o['y'] < 0 or o['x'] + ow > 8 * w or o['y'] + oh > 8 * h:
            warn('%s: object %d at %d,%d sticks out of the map' % (name, o['res'], o['x'], o['y']))
        if 21 <= o['res'] <= 24 and o['x'] <= 176 and o['y'] <= 208:
            fail('%s: town-hall picture %d must lie off the first screen (x > 176 or y > 208): '
                 'the stages not loaded would be drawn when the camera is at 0,0' % (name, o['res']))
        if o['res'] in (43, 44, 46):
            fail('%s: object picture %d is never loaded by loadObjects' % (name, o['res']))
        if o['type'] == 11 and not o['kind']:
            fail('%s: a type-11 object must be animated' % name)
    for t in types:
        if 1 <= t <= 13:
            need = [o for o in objs if o['type'] == t and (o['kind'] == 1 or t == 10)]
            if not need:
                fail('%s: place %d has no %s object of its type' % (name, t, 'animated' if t != 10 else ''))
        if 61 <= t <= 70:
            n = len([o for o in objs if o['type'] == t])
            if n == 0:
                fail('%s: node type %d has no object of that type' % (name, t))
            if t != 70 and n > 1:
                warn('%s: %d objects of type %d (classifyExit looks up only one)' % (name, n, t))
    if types.count(70) != len([o for o in objs if o['type'] == 70]):
        fail('%s: one hidden coin object per coin node' % name)
    return types


def check_story(st, story, texts, town_types, area_types):
    chapters, models = st['chapters'], st['scripts']
    counters = len(st['itemRecipes']) + 12
    if len(chapters) != 13:
        fail('story: 13 chapters')
    if len(st['itemRecipes']) > len(ITEM_SLOTS):
        fail('story: %d items, LevelTables.itemSlots has %d' % (len(st['itemRecipes']), len(ITEM_SLOTS)))
    if counters <= 33:
        fail('story: the code reads counters[33]')
    if len(st['flagsToSet']) < 2:
        fail('story: flag groups 0 and 1 are needed')
    for g in st['flagsToSet'] + st['flagsToClear']:
        for f in g:
            if not 0 <= f < 40:
                fail('story: flag %d (flags has 40)' % f)
    for i, layer in enumerate(st['itemRecipes']):
        for c, n in layer or []:
            if not 0 <= c < counters:
                fail('story: recipe %d uses counter %d' % (i, c))
    if not any(layer and (23, 1) in layer for layer in st['itemRecipes']):
        warn('story: no recipe turns item 11 (collectable 68) into another item: '
             'MenuScreen shows item 11 as itemSlots[50]')
    first = chapters[0]['scriptIds'][0]
    used = set()

    def text_ok(t, place, what, where):
        if t < 147 and t not in KEPT_LOW_TEXTS:
            fail('%s: %s text %d is not loaded in town' % (where, what, t))
        if t >= 228:
            lo, hi = TEXT_RANGES[place - 1]
            if not lo <= t <= hi:
                fail('%s: %s text %d is outside place %d\'s range %d-%d' % (where, what, t, place, lo, hi))
        if t not in texts:
            fail('%s: text %d is not in the ru string table' % (where, t))

    town_places = set(t for t in town_types if 1 <= t <= 13)
    for ci, ch in enumerate(chapters):
        text_ok(ch['title'], ci + 1, 'place name', 'chapter %d' % (ci + 1))
        if ch['title'] > 227:
            fail('chapter %d: its name must be in 147-227' % (ci + 1))
        for q in ch['scriptIds']:
            if not 0 <= q < len(models):
                fail('chapter %d: quest %d' % (ci + 1, q))
    for qi, (m, q) in enumerate(zip(models, story['quests'])):
        where = 'quest %s' % q['name']
        place = q['place']
        if not m['steps']:
            fail('%s: no steps' % where)
        if not 0 <= m['noteText'] <= 227 or m['noteText'] not in texts:
            fail('%s: title %d' % (where, m['noteText']))
        if m['rewardItem'] >= len(st['itemTextIds']):
            fail('%s: reward item %d' % (where, m['rewardItem']))
        for r in m['requirements'] or []:
            idx = r - counters
            if r >= counters and idx not in (10, 13) and not 0 <= idx < 13:
                fail('%s: need %d' % (where, r))
        if qi not in chapters[place - 1]['scriptIds'] and qi != first:
            warn('%s: not in chapter %d' % (where, place))
        gl = m['steps']
        for si, g in enumerate(gl):
            op, sw = g['opcode'], '%s step %d' % (where, si)
            used.add(op)
            for t in (g['sayLines'] or []) + (g['choiceTexts'] or []) + (g['closeReplies'] or []) + \
                    [t for fd in (g['choiceReplies'] or []) for t in fd] + \
                    ([g['closeText']] if g['closeText'] is not None else []) + \
                    ([g['startText']] if g['startText'] >= 147 else []):
                text_ok(t, place, 'step', sw)
            if g['startText'] > 227:
                fail('%s: a start line is shown in the organiser too: use 147-227' % sw)
            if op in (16, 17, 18) and qi != first:
                fail('%s: opcode %d only works in the first quest (introScript)' % (sw, op))
            if op in (1, 38) and qi == first:
                fail('%s: opcode %d needs the quest in activeScripts (not the first quest)' % (sw, op))
            if op == 1 and not g['choiceCount']:
                fail('%s: opcode 1 without choices' % sw)
            if op == 1 and not g['closeReplies']:
                fail('%s: the closing choice needs lines' % sw)
            if op in (4, 5, 6) and (not g['choiceCount'] or not g['choiceReplies'][0] or not g['sayLines']):
                fail('%s: a social round needs lines and the failed lines (first choice)' % sw)
            if op in (4, 5, 6, 2, 3, 10, 26, 30, 31, 32, 37, 28, 35) and g['goOn']:
                fail('%s: opcode %d must not go on at once' % (sw, op))
            if op in (10, 30):
                if si + 1 >= len(gl) or not gl[si + 1]['closeReplies'] or not gl[si + 1]['choiceCount']:
                    fail('%s: the step after opcode %d needs the success lines and a first '
                         'choice with the failed lines' % (sw, op))
                if si + 2 >= len(gl):
                    fail('%s: opcode %d needs a step after the success step' % (sw, op))
            if op in (26, 31, 32, 37, 10, 30) and not g['sayLines']:
                fail('%s: opcode %d needs its lines' % (sw, op))
            if op in (13, 14, 28):
                i = g['argument'] - 13
                if not 0 <= i < len(st['itemTextIds']):
                    fail('%s: item %d' % (sw, i))
                if op == 14 and ITEM_SLOTS[i] == -1:
                    fail('%s: item %d has itemSlots -1 (the notice would index itemTextIds[-1])' % (sw, i))
            if op == 3:
                k = g['argument'] - 17 if g['argument'] >= 13 else 0
                if not 0 <= k <= 8:
                    fail('%s: collectable %d' % (sw, k))
                if place not in town_places:
                    fail('%s: opcode 3 counts the objects of the map it runs in: use a town place' % sw)
                tmap = area_types if k == 8 else town_types
                if 61 + k not in tmap:
                    fail('%s: no node of type %d in %s' % (sw, 61 + k, 'the area' if k == 8 else 'town'))
                if si + 1 >= len(gl) or gl[si + 1]['opcode'] != 3:
                    if si == 0 or gl[si - 1]['opcode'] != 3:
                        fail('%s: opcode 3 spawns, the next step (opcode 3 too) waits' % sw)
            if op == 2 and place != 3:
                fail('%s: the coin hunt looks up place 3\'s NPC' % sw)
            if op == 12 and g['argument'] not in KEPT_LOW_TEXTS:
                fail('%s: notice text %d is cleared in town' % (sw, g['argument']))
            if op in (7, 8) and not 0 <= g['argument'] <= 12:
                fail('%s: place %d' % (sw, g['argument'] + 1))
            if op in (33, 34, 35):
                if not g['sayLines']:
                    fail('%s: opcode %d needs its note' % (sw, op))
                t = g['sayLines'][0]
                if op != 35 and t > 227:
                    fail('%s: a journal note must be in 147-227' % sw)
                if op == 35 and t > 227 and not 243 <= t <= 259:
                    fail('%s: the pop-up is read after loadLevelStrings(2)' % sw)
            if op == 8:
                place = g['argument'] + 1
    missing = [op for op in range(1, 40) if op not in used]
    if missing:
        warn('story: opcodes never used: %s' % ' '.join(map(str, missing)))
    return used


def read_texts(lang='ru'):
    """{id: text} of strings/LANG.txt."""
    texts = {}
    for number, line in read_lines(os.path.join(RES, 'strings', lang + '.txt')):
        key, _, text = line.partition(' ')
        texts[int(key)] = text
    return texts


def object_size(res, animated, image_sizes):
    """An object's size: the box of RES.bin for an animated object (from the output, or from
    anim/RES.txt when that is made later), else the size of RES.png."""
    if animated:
        path = os.path.join(OUT, '%d.bin' % res)
        if os.path.exists(path):
            return struct.unpack('>hh', open(path, 'rb').read()[1:5])
        anim = os.path.join(RES, 'anim', '%d.txt' % res)
        if os.path.exists(anim):
            for number, line in read_lines(anim):
                if line.startswith('box '):
                    return tuple(int(v) for v in line.split()[1:3])
        fail('object %d is animated, but %d.bin is not made' % (res, res))
    if res not in image_sizes:
        fail('object picture %d.png is not made' % res)
    return image_sizes[res]


def make_world_and_story(image_sizes):
    """Write the maps, nodes, objects and the story, read them back and check them."""
    def sizes(res, animated):
        return object_size(res, animated, image_sizes)

    tiles = tile_indices()
    worlds = [read_world(n) for n in WORLD_FILES]
    types = {}
    for world in worlds:
        if not world['grid']:
            fail('%s: no grid' % world['name'])
        write('%d.bin' % world['map'], make_map(world, tiles))
        write('%d.bin' % world['node_file'], make_nodes(world))
        write('%d.bin' % world['object_file'], make_objects(world, sizes))
    story = read_story()
    write('76.bin', make_story(story))
    # read everything back as GameCanvas2 does
    for world in worlds:
        cols, rows, cells = java_load_map(open(os.path.join(OUT, '%d.bin' % world['map']), 'rb').read())
        entities, paths, bullets, starts = java_load_nodes(
            open(os.path.join(OUT, '%d.bin' % world['node_file']), 'rb').read(), world['node_file'] == 82)
        variant, objs = java_load_objects(open(os.path.join(OUT, '%d.bin' % world['object_file']), 'rb').read())
        for o in objs:
            if o['res'] >= 204 + variant:
                fail('%s: object picture %d >= 204' % (world['name'], o['res']))
        types[world['tileset']] = check_world(world, entities, paths, bullets, objs, sizes, cells, cols)
        world['entities'], world['objects_read'] = entities, objs
    town, area = types[48], types[186]
    for t in (1, 36, 118, 119, 120, 121):
        if t not in town:
            fail('town: no node of type %d' % t)
    for t in (122, 123, 124, 56, 57):
        if t not in area:
            fail('area: no node of type %d' % t)
    for place in TASK_LOCATIONS:
        where = area if place in AREA_PLACES else town
        if place not in where:
            fail('organiser map: place %d must be in the %s' % (place, 'area' if place in AREA_PLACES else 'town'))
    st = java_load_chapters(open(os.path.join(OUT, '76.bin'), 'rb').read())
    texts = read_texts()
    used = check_story(st, story, texts, town, area)
    print('town: %d nodes, %d objects; area: %d nodes, %d objects; story: %d quests, %d items, '
          'opcodes %d of 1-39' % (len(worlds[0]['entities']), len(worlds[0]['objects_read']),
                            len(worlds[1]['entities']), len(worlds[1]['objects_read']),
                            len(st['scripts']), len(st['itemRecipes']), len(used)))


# ---------------------------------------------------------------------------------------------

# The least the code needs (see the comments of sheets.txt, sim.txt and anim/*.txt):
# animation id -> (minimum sequences, {sequence: minimum frames})
ANIM_NEEDS = {46: (2, {}), 1: (4, {}), 2: (2, {}), 79: (2, {}), 78: (7, {}), 77: (9, {2: 2}),
              75: (1, {}), 80: (1, {})}
for _a in range(51, 74):
    ANIM_NEEDS[_a] = (10, {})
for _a in range(85, 102):
    ANIM_NEEDS[_a] = (8, {})
# sheet row -> (minimum columns, exact columns or None, minimum rows)
ROW_NEEDS = {0: (186, None, 1), 18: (201, None, 1), 7: (4, None, 1), 20: (3, 3, 1), 17: (4, None, 1),
             19: (7, None, 1), 9: (8, None, 1), 10: (8, None, 1), 25: (4, None, 5), 23: (1, None, 7),
             24: (1, None, 10), 29: (4, None, 1), 30: (8, None, 1), 32: (4, None, 1), 39: (5, None, 2),
             40: (5, 5, 5), 44: (1, None, 3), 45: (1, None, 4), 46: (1, None, 4), 47: (1, None, 4),
             48: (12, None, 1), 54: (10, 10, 2), 55: (5, None, 1), 59: (2, None, 2), 60: (2, None, 1),
             26: (2, None, 1), 27: (2, None, 1), 28: (2, None, 1), 36: (2, None, 1), 37: (2, None, 1),
             50: (2, None, 1), 1: (2, None, 3), 2: (2, None, 3), 3: (2, None, 3), 4: (2, None, 3),
             5: (2, None, 3), 6: (2, None, 3)}


def check_needs():
    for anim_id, (min_s, frames) in ANIM_NEEDS.items():
        if anim_id not in ANIMS:
            fail('%d.bin is not made' % anim_id)
        seqs = ANIMS[anim_id]
        if len(seqs) < min_s or any(seqs[k] < n for k, n in frames.items()):
            fail('%d.bin has %s frames per sequence: too few' % (anim_id, seqs))
    # layers painted with the frame and sequence of another animation need as many frames
    for master, followers in ((51, range(52, 74)), (85, range(86, 102))):
        for a in followers:
            if any(f < m for f, m in zip(ANIMS[a], ANIMS[master])):
                fail('%d.bin has fewer frames than %d.bin' % (a, master))
    if ANIMS[75][0] < ANIMS[85][0] or ANIMS[80][0] < ANIMS[51][8]:
        fail('75.bin or 80.bin has fewer frames than the Sim it is painted with')
    data = open(os.path.join(OUT, '84.bin'), 'rb').read()
    count = struct.unpack('>H', data[:2])[0]
    for row, (min_c, exact_c, min_r) in ROW_NEEDS.items():
        start = struct.unpack('>I', b'\x00' + data[2 + 3 * row:5 + 3 * row])[0]
        c, r = data[start + 2], data[start + 3]
        if c < min_c or exact_c is not None and c != exact_c or r < min_r:
            fail('sheet row %d is %d x %d: the code needs more' % (row, c, r))
    if count < 61:
        fail('84.bin needs 61 rows')


def main():
    os.makedirs(OUT, exist_ok=True)
    glyphs = read_glyphs()
    fonts, big_ids = read_fonts()
    font_rows, image_sizes = {}, {}
    for font in fonts:
        font_rows[font['image']], image_sizes[font['image']] = make_font(font, glyphs)
    image_sizes.update(make_images(glyphs))
    arts = read_shapes(os.path.join(RES, 'shapes.txt'))
    for art in arts.values():
        image, PLTE_SIZES[art.id] = save_art(art)
        image_sizes[art.id] = (image.width, image.height)
    image_sizes.update(make_tiles())
    sim_sizes, computed_rows, drawer, anims = make_sims()
    image_sizes.update(sim_sizes)
    # the overview is drawn from the maps (48.bin, 81.bin) and the place nodes (49.bin, 82.bin) that
    # are in the output: make them before this line
    make_world_and_story(image_sizes)
    image_sizes[99], computed_rows[60], computed_rows[54] = make_overview(arts[171])
    make_sheets(font_rows, image_sizes, computed_rows)
    palettes, applies = make_palettes()
    check_palettes(palettes, applies)
    make_strings(fonts, big_ids)
    for name in sorted(os.listdir(os.path.join(RES, 'anim')), key=lambda n: int(n.split('.')[0])):
        anim_id = int(name.split('.')[0])
        image_id = anim_id
        for number, line in read_lines(os.path.join(RES, 'anim', name)):
            if line.startswith('image '):
                image_id = int(line.split()[1])
        make_animation(anim_id, image_sizes[image_id], arts.get(image_id))
    make_music()
    check_needs()

    print('made in %s:' % os.path.relpath(OUT, ROOT))
    names = sorted(made, key=lambda n: (n.split('.')[1], int(n.split('.')[0]) if n[0].isdigit() else 0, n))
    for ext in ('png', 'bin', 'mid'):
        group = [n for n in names if n.endswith('.' + ext)]
        for i in range(0, len(group), 16):
            print('  ' + ' '.join(group[i:i + 16]))
    for line in filled:
        print('  ' + line + ' (the rest are placeholders: their own number)')
    if todo:
        print('sheet rows whose image is not made yet (row:image>=minimum size):')
        for i in range(0, len(todo), 6):
            print('  ' + '  '.join(todo[i:i + 6]))
    for line in warnings:
        print('warning: ' + line)


if __name__ == '__main__':
    main()

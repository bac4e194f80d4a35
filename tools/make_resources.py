#!/usr/bin/env python3
"""Make the MySims resources that start-up needs, from the readable tables in tools/res/.

Run from the repository root:

    python3 tools/make_resources.py

It writes into src/main/resources/ (the JAR root), overwriting only the files listed here:

  pt.bin cz.bin pl.bin tr.bin ru.bin  string tables, 448 x writeUTF each   (res/strings/*.txt)
  74.bin                              palettes                             (res/palettes.txt)
  84.bin                              sheet table, one row per sheet id    (res/sheets.txt)
  49.png 95.png                       big and small pixel fonts            (res/fonts.txt, res/glyphs.txt)
  46.png 46.bin                       loading animation                    (res/art/46.txt, res/anim/46.txt)
  82.png 83.png 139.png               menu backdrop, logo, intro logo      (res/images.txt)
  96.png 121.png 183.png              soft keys, marker, scroll arrows     (res/art/*.txt)

The art is placeholder: flat colours, frames and a simple pixel font, drawn by this script at the
sizes the drawing code needs. Every PNG is indexed (colour type 3) with a PLTE chunk and palette
index 0 transparent, because GameCanvas2.loadPaletteImage rewrites PLTE entries in place.
Only the Python 3 standard library is used (PNG files are written with zlib and struct).
"""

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
    image.save('%d.png' % font['image'], [font['ink'], font['edge']])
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
        pic.save('%d.png' % image_id)
        sizes[image_id] = (pic.width, pic.height)
    return sizes


# ---------------------------------------------------------------------------------------------
# 84.bin: sheet rows

def make_sheets(font_rows, image_sizes):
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
        c, r, cw, ch = (int(v) for v in words[2:6])
        nums = []
        for v in words[6:10]:
            if not v.lstrip('-').isdigit():
                break
            nums.append(int(v))
        box_w, box_h = (nums[0], nums[1]) if len(nums) >= 2 else (cw, ch)
        off_x, off_y = (nums[2], nums[3]) if len(nums) >= 4 else (0, 0)
        elements = [(cc * cw, rr * ch, cw, ch, off_y, off_x, 0) for rr in range(r) for cc in range(c)]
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
    count, palettes = None, {}
    for number, line in read_lines(os.path.join(RES, 'palettes.txt')):
        if line.startswith('count '):
            count = int(line.split()[1])
            continue
        key, _, values = line.partition(':')
        palettes[int(key)] = [colour(v) for v in values.split()]
    out = b''
    for p in range(count):
        entries = palettes.get(p, [])
        out += bytes([len(entries)]) + b''.join(bytes(rgb(c)) for c in entries)
    write('74.bin', out)
    return palettes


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

def make_animation(anim_id, image_size):
    path = os.path.join(RES, 'anim', '%d.txt' % anim_id)
    box, sequences = None, []
    for number, line in read_lines(path):
        if line.startswith('box '):
            box = tuple(int(v) for v in line.split()[1:3])
        elif line.startswith('sequence '):
            frames = []
            for frame in line[len('sequence '):].split('|'):
                cells = []
                for cell in frame.split(';'):
                    v = [int(x) for x in cell.split()]
                    if not 4 <= len(v) <= 7:
                        fail('%s:%d: a cell is "srcX srcY w h [dx dy [transform]]"' % (path, number))
                    cells.append(tuple(v + [0] * (7 - len(v))))
                frames.append(cells)
            sequences.append(frames)
        else:
            fail('%s:%d: cannot read %r' % (path, number, line))
    iw, ih = image_size
    first_use = {}
    body = b''
    cell_count = 0
    for frames in sequences:
        body += bytes([len(frames)])
        for cells in frames:
            if not 1 <= len(cells) <= 15:
                fail('%s: a frame needs 1-15 cells' % path)
            body += bytes([len(cells)])
            for sx, sy, w, h, dx, dy, t in cells:
                if sx < 0 or sy < 0 or sx + w > iw or sy + h > ih or w > 255 or h > 255:
                    fail('%s: cell %s lies outside the image (%dx%d)' % (path, (sx, sy, w, h), iw, ih))
                region = (sx, sy, w, h)
                if region in first_use:
                    body += struct.pack('>BHHH', 0x80 | t & 7, dx, dy, first_use[region])
                else:
                    first_use[region] = cell_count
                    body += struct.pack('>BHHHHBB', t & 7, dx, dy, sx, sy, w, h)
                cell_count += 1
    if cell_count >= 4096:
        fail('%s: too many cells' % path)
    head = struct.pack('>BhhBhh', 2, box[0], box[1], len(sequences), cell_count, len(first_use))
    write('%d.bin' % anim_id, head + body)


# ---------------------------------------------------------------------------------------------

def main():
    os.makedirs(OUT, exist_ok=True)
    glyphs = read_glyphs()
    fonts, big_ids = read_fonts()
    font_rows, image_sizes = {}, {}
    for font in fonts:
        font_rows[font['image']], image_sizes[font['image']] = make_font(font, glyphs)
    image_sizes.update(make_images(glyphs))
    make_sheets(font_rows, image_sizes)
    palettes = make_palettes()
    # a palette written over an image needs that many PLTE entries: 95.png gets palette 99
    if len(palettes.get(99, [])) > 3:
        fail('palette 99 is longer than the PLTE of 95.png (3 entries)')
    make_strings(fonts, big_ids)
    make_animation(46, image_sizes[46])

    print('made in %s:' % os.path.relpath(OUT, ROOT))
    print('  ' + ' '.join(sorted(made, key=lambda n: (n.split('.')[1], n))))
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

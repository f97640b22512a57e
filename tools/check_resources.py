#!/usr/bin/env python3
"""Reads the files in src/main/resources the way the Java readers do and checks them.

    python3 tools/check_resources.py

Mirrors GameCanvas.loadResource / loadImage / loadTextFile / getTextGroup / getText /
decodeUtf8 / drawFrameClipped, Bracket.loadData / getName, Player.initTables / sin / cos /
angleOf / approxDistance. Exits non-zero on the first failed check. Standard library only.
"""

import math
import os
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src", "main", "resources")
SIZES = [888, 406, 594, 511, 360, 120, 2017, 1344, 394, 384]

failures = 0


def check(ok, what):
    global failures
    if not ok:
        failures += 1
        print("FAIL:", what)


def tdiv(a, b):
    """Java int division (truncates toward zero)."""
    q = abs(a) // abs(b)
    return q if (a >= 0) == (b >= 0) else -q


def sbyte(b):
    return b - 256 if b > 127 else b


# ---------------------------------------------------------------- data.pak

pak = open(os.path.join(RES, "data.pak"), "rb").read()
check(len(pak) == sum(SIZES), "data.pak is %d bytes, wants %d" % (len(pak), sum(SIZES)))


def load_resource(index):
    offset = sum(SIZES[:index])
    return pak[offset:offset + SIZES[index]]


def decode_png(data):
    assert data[:8] == b"\x89PNG\r\n\x1a\n", "no PNG signature"
    pos, chunks = 8, []
    while pos < len(data):
        length, kind = struct.unpack(">I4s", data[pos:pos + 8])
        body = data[pos + 8:pos + 8 + length]
        crc = struct.unpack(">I", data[pos + 8 + length:pos + 12 + length])[0]
        assert zlib.crc32(kind + body) & 0xFFFFFFFF == crc, "bad CRC in " + kind.decode()
        chunks.append((kind, body))
        pos += 12 + length
    assert pos == len(data), "bytes after IEND"
    kinds = [k for k, _ in chunks]
    assert kinds[0] == b"IHDR" and kinds[-1] == b"IEND", kinds
    for k in kinds:
        assert k in (b"IHDR", b"PLTE", b"IDAT", b"IEND") or (k[0] & 0x20), "unknown critical chunk"
    w, h, depth, ctype, comp, filt, inter = struct.unpack(">IIBBBBB", dict(chunks)[b"IHDR"])
    assert ctype == 3 and comp == 0 and filt == 0 and inter == 0 and depth in (1, 2, 4, 8)
    palette = dict(chunks)[b"PLTE"]
    raw = zlib.decompress(b"".join(b for k, b in chunks if k == b"IDAT"))
    stride = (w * depth + 7) // 8
    assert len(raw) == h * (stride + 1), "IDAT size"
    rows, prev = [], bytes(stride)
    for y in range(h):
        f, line = raw[y * (stride + 1)], bytearray(raw[y * (stride + 1) + 1:(y + 1) * (stride + 1)])
        assert f in (0, 2), "filter %d not expected" % f
        if f == 2:
            for i in range(stride):
                line[i] = (line[i] + prev[i]) & 0xFF
        prev = bytes(line)
        px = []
        for x in range(w):
            bit = x * depth
            v = (line[bit // 8] >> (8 - depth - bit % 8)) & ((1 << depth) - 1)
            assert v * 3 < len(palette), "index outside the palette"
            px.append(v)
        rows.append(px)
    return w, h, rows, kinds


images = {}
for i in range(4):
    try:
        images[i] = decode_png(load_resource(i))
        w, h, _, kinds = images[i]
        print("image %d: %dx%d, chunks %s" % (i, w, h, b" ".join(kinds).decode()))
    except Exception as e:  # noqa
        check(False, "image %d does not decode: %s" % (i, e))
for i in (0, 3):
    if i in images:
        check(images[i][0] <= 128 and images[i][1] <= 128, "splash %d larger than 128x128" % i)


def frames_of(table):
    out = []
    for f in range(len(table) // 6):
        ox, oy, w, h, sx, sy = [sbyte(b) for b in table[f * 6:f * 6 + 6]]
        out.append((ox, oy, w, h, sx + 128, sy + 128))
    return out


t4, t5 = frames_of(load_resource(4)), frames_of(load_resource(5))
check(len(t4) == 60 and len(t5) == 20, "frame counts %d/%d" % (len(t4), len(t5)))
for name, table, imgs in (("table 4", t4, (1,)), ("table 5", t5, (1, 2))):
    for f, (ox, oy, w, h, sx, sy) in enumerate(table):
        check(w != 0 and h != 0, "%s frame %d is empty" % (name, f))
        for i in imgs:
            if i in images:
                iw, ih = images[i][0], images[i][1]
                check(sx + abs(w) <= iw and sy + abs(h) <= ih,
                      "%s frame %d (%d,%d %dx%d) outside image %d (%dx%d)" % (name, f, sx, sy, w, h, i, iw, ih))
# Table 4 is drawn from image 1 only, table 5 from images 2 and 1 (bufferImage = backImage).
print("table 4: scroll bar width (frame 3) = %d, menu line height (frame 7) = %d, frame 36 = %dx%d"
      % (abs(t4[3][2]), abs(t4[7][3]), abs(t4[36][2]), abs(t4[36][3])))
check(abs(t4[3][2]) >= 7, "frame 3 narrower than the 7-pixel scroll track")
check(10 <= abs(t4[7][3]) <= 14, "menu line height out of 10..14")
check(abs(t5[0][2]) >= 22 and abs(t5[0][3]) >= 20, "skill icon smaller than the 18x17 charge bar + margins")
for a, b in ((1, 2),):
    if a in images and b in images:
        check(images[a][:3] == images[b][:3], "images 1 and 2 differ (both tables must fit both)")

# ---------------------------------------------------------------- Bracket

names = load_resource(6)
records = bytearray(load_resource(7))
check(len(records) == 448 * 3, "records size")
for i in range(1, len(records), 3):
    records[i] = (3 - sbyte(records[i])) & 0xFF  # Bracket.loadData rewrites type as 3 - type
lengths = [sbyte(records[p * 3]) for p in range(448)]
check(sum(lengths) == len(names), "name lengths sum %d, names %d bytes" % (sum(lengths), len(names)))
check(all(1 <= n <= 127 for n in lengths), "a name length is out of 1..127")
check(all(0 <= sbyte(records[p * 3 + 1]) <= 3 for p in range(448)), "a rewritten type is out of 0..3")
weights = [sbyte(records[p * 3 + 2]) for p in range(448)]
check(all(1 <= w <= 127 for w in weights), "a weight is out of 1..127")


def get_name(index):
    offset = sum(lengths[:index])
    return names[offset:offset + lengths[index]].decode("ascii")


all_names = [get_name(p) for p in range(448)]
check(all(n.isalpha() for n in all_names), "a player name is not plain letters")
print("players: %d names, lengths %d..%d, weights %d..%d, e.g. %s" % (
    len(all_names), min(lengths), max(lengths), min(weights), max(weights), ", ".join(all_names[:6])))

teams_raw = load_resource(8)
pos = 1  # readByte, ignored
teams = []
for k in range(32):
    n = teams_raw[pos]
    name = teams_raw[pos + 1:pos + 1 + n].decode("ascii")
    code = teams_raw[pos + 1 + n:pos + 4 + n].decode("ascii")
    bonus = teams_raw[pos + 4 + n]
    teams.append((name, code, bonus))
    pos += 5 + n
check(pos == len(teams_raw), "teams use %d of %d bytes" % (pos, len(teams_raw)))
check(len(set(t[0] for t in teams)) == 32, "team names not unique")
print("teams: " + ", ".join("%s (%s)" % (t[0], t[1]) for t in teams))

# ---------------------------------------------------------------- Player tables

trig = load_resource(9)
sin_t = [struct.unpack(">h", trig[n * 2:n * 2 + 2])[0] for n in range(64)]
cos_t = [struct.unpack(">h", trig[128 + n * 2:130 + n * 2])[0] for n in range(64)]
arc_t = [struct.unpack(">h", trig[256 + n * 2:258 + n * 2])[0] for n in range(64)]
check(all(arc_t[i] < arc_t[i + 1] for i in range(63)), "arc table not increasing")
check(sin_t[0] == 0 and cos_t[0] == 1024 and arc_t[32] == 1024, "table anchors")


def jsin(a):
    a &= 255
    neg = a >= 128
    idx = a & 63 if (a & 64) == 0 else 63 - (a & 63)
    return -sin_t[idx] if neg else sin_t[idx]


def jcos(a):
    a &= 255
    neg = 64 <= a < 192
    idx = a & 63 if (a & 64) == 0 else 63 - (a & 63)
    return -cos_t[idx] if neg else cos_t[idx]


def angle_of(y, x):
    value = tdiv(y << 10, x) if x != 0 else 99999
    value = abs(value)
    lo, found, hi = 0, 32, 63
    while lo < hi - 1:
        if value > arc_t[found]:
            lo = found
        else:
            if value >= arc_t[found]:
                break
            hi = found
        found = (lo + hi) >> 1
    if y >= 0:
        return found if x >= 0 else 128 - found
    return 128 + found if x < 0 else (256 - found) & 255


def approx_distance(dx, dy):
    dx, dy = abs(dx), abs(dy)
    if dx == 0:
        return dy
    if dy == 0:
        return dx
    if dy < dx:
        dx, dy = dy, dx
    ratio = tdiv(dx << 10, dy)
    lo, found, hi = 0, 16, 32
    while lo < hi - 1:
        if ratio > arc_t[found]:
            lo = found
        else:
            if ratio >= arc_t[found]:
                break
            hi = found
        found = (lo + hi) >> 1
    return tdiv(dy << 10, cos_t[found])


worst_sin = max(abs(jsin(a) - 1024 * math.sin(a * math.pi / 128)) for a in range(256))
worst_cos = max(abs(jcos(a) - 1024 * math.cos(a * math.pi / 128)) for a in range(256))
# angleOf on vectors of length 50..400 in every direction. Its search can never return entry 63,
# so within two steps of an axis the code itself rounds down; those are reported apart.
worst_angle = worst_edge = 0.0
for k in range(4096):
    t = k * 2 * math.pi / 4096
    for r in (50, 137, 400):
        x, y = round(r * math.cos(t)), round(r * math.sin(t))
        a = math.atan2(y, x) * 128 / math.pi
        d = (angle_of(y, x) - a) % 256
        d = min(d, 256 - d)
        if (a % 64) > 61.5 or (a % 64) < 0.5:
            worst_edge = max(worst_edge, d)
        else:
            worst_angle = max(worst_angle, d)
worst_dist = 0.0
for dx in range(-300, 301, 7):
    for dy in range(-300, 301, 11):
        h = math.hypot(dx, dy)
        if h >= 30:
            worst_dist = max(worst_dist, abs(approx_distance(dx, dy) - h) / h)
print("trig: sin/cos error %.1f/%.1f of 1024 (largest next to the axes: the mirrored quarters "
      "read entry 63 for angle 64, as the code does); angleOf error %.2f step(s), %.2f next to "
      "an axis; approxDistance error %.1f%% (30 px and more)"
      % (worst_sin, worst_cos, worst_angle, worst_edge, worst_dist * 100))
# The search rounds down to the entry below the tangent (up to 1 step), plus the rounding of a
# short integer vector (about half a step at length 50).
check(worst_angle < 1.6, "angleOf is off by 1.6 steps or more")
check(worst_dist < 0.05, "approxDistance is off by 5% or more")

# ---------------------------------------------------------------- text tables


def load_text(name):
    raw = open(os.path.join(RES, name + ".ntxt"), "rb").read()
    n = struct.unpack(">h", raw[:2])[0]
    check(n > 0 and len(raw) == 2 + n, "%s: length field %d, file %d bytes" % (name, n, len(raw)))
    return raw[2:2 + n]


def u16(d, o):
    return (d[o] << 8) | d[o + 1]


def decode_utf8(d, start, end):
    out = []
    while start < end:
        first = d[start]
        if first < 128:
            out.append(chr(first))
            start += 1
        elif first & 0xE0 == 0xC0:
            start += 2
            if d[start - 1] & 0xC0 == 0x80:
                out.append(chr((first & 0x1F) << 6 | d[start - 1] & 0x3F))
        elif first & 0xF0 == 0xE0:
            start += 3
            if d[start - 2] & 0xC0 == 0x80 and d[start - 1] & 0xC0 == 0x80:
                out.append(chr((first & 0xF) << 12 | (d[start - 2] & 0x3F) << 6 | d[start - 1] & 0x3F))
        else:
            start += 1
    return "".join(out)


def get_group(d, g):
    if g >= u16(d, 0):
        return None
    off = u16(d, 2 + (g << 1))
    count = u16(d, off)
    if count <= 0:
        return None
    return [decode_utf8(d, u16(d, off + 2 + 2 * n), u16(d, off + 4 + 2 * n)) for n in range(count)]


def get_text(d, g, e):
    if g >= u16(d, 0):
        return None
    off = u16(d, 2 + (g << 1))
    if e >= u16(d, off):
        return None
    p = off + (e << 1) + 2
    return decode_utf8(d, u16(d, p), u16(d, p + 2))


def check_layout(name, d):
    groups = u16(d, 0)
    for g in range(groups):
        off = u16(d, 2 + 2 * g)
        count = u16(d, off)
        ptrs = [u16(d, off + 2 + 2 * n) for n in range(count + 1)]
        check(all(ptrs[i] <= ptrs[i + 1] for i in range(count)) and ptrs[-1] <= len(d),
              "%s group %d pointers out of order or past the end" % (name, g))
        for n in range(count):
            s = d[ptrs[n]:ptrs[n + 1]]
            try:
                check(decode_utf8(d, ptrs[n], ptrs[n + 1]) == s.decode("utf-8"),
                      "%s %d/%d decodes differently" % (name, g, n))
            except UnicodeDecodeError:
                check(False, "%s %d/%d is not UTF-8" % (name, g, n))
    return groups


textos, cartas, helptext = load_text("Textos"), load_text("Cartas"), load_text("help")
print("Textos: %d groups, Cartas: %d groups, help: %d groups" % (
    check_layout("Textos", textos), check_layout("Cartas", cartas), check_layout("help", helptext)))

# group -> number of entries the code needs (index of the highest entry read + 1)
NEEDED = {1: 1, 2: 1, 3: 1, 4: 1, 5: 1, 6: 1, 7: 1, 8: 1, 9: 1, 10: 1,
          12: 2, 13: 3, 14: 2, 15: 2, 16: 1, 17: 1, 18: 1, 19: 1, 20: 1, 21: 1,
          25: 1, 26: 1, 27: 1, 28: 1, 29: 1, 30: 1, 31: 1, 32: 1, 33: 1, 34: 1,
          37: 1, 38: 6, 39: 1, 40: 1, 41: 1, 42: 1, 43: 1, 44: 1, 45: 1, 46: 1, 47: 1, 48: 1,
          49: 1, 50: 1, 51: 1, 52: 1, 53: 1, 54: 16, 55: 1, 56: 1, 57: 1, 58: 1, 59: 1,
          62: 3, 63: 1, 64: 1, 65: 2, 67: 1, 75: 1, 76: 1, 77: 1, 78: 1, 79: 1, 80: 1, 81: 1,
          82: 1, 83: 1, 84: 1, 86: 1, 88: 1, 89: 1}
for g, n in sorted(NEEDED.items()):
    entries = get_group(textos, g)
    check(entries is not None and len(entries) >= n, "Textos group %d needs %d entries" % (g, n))
# Soft-key ids passed to setSoftKeys / setTransition / showDialog, and the row keys in menu flags
for key in (0, 1, 3, 4, 5, 6, 7, 13, 14, 16, 26, 29, 32, 34, 35, 36, 37):
    label = get_text(textos, 0, key)
    check(label is not None, "soft key %d has no label" % key)
    check(label is None or len(label) <= 9, "soft key %d label too long: %r" % (key, label))
check(get_text(textos, 0, 0) == "", "soft key 0 must be blank")
check("[teamName]" in (get_text(textos, 57, 0) or ""), "group 57 lacks [teamName]")
topics = get_group(textos, 52)
check(topics is not None and len(get_group(textos, 53)) == len(topics), "groups 52 and 53 differ in length")
check(u16(helptext, 0) >= len(topics), "help.ntxt has fewer groups than group 52 has topics")
for t in range(len(topics)):
    page = get_group(helptext, t)
    check(page is not None, "help page %d empty" % t)
check(len(get_group(helptext, 2)) >= 3, "help page 2 must keep something after dropping two lines")
for s in range(13):
    card = get_group(cartas, s)
    check(card is not None and len(card) >= 3, "Cartas group %d needs label, key label, hint" % s)
    check(card is not None and len(card[1]) <= 9, "Cartas %d key label too long" % s)
print("group 0: " + ", ".join("%d=%s" % (i, get_text(textos, 0, i)) for i in range(len(get_group(textos, 0)))))

print("OK" if failures == 0 else "%d check(s) failed" % failures)
sys.exit(1 if failures else 0)

#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources.

    python3 tools/make_resources.py [--check]

Standard library only. The output is deterministic: running it twice gives the same bytes.
With --check it only rebuilds the files in memory and compares them with the files on disk.

Files written (see README-resources.md for the text groups):
  data.pak     ten pieces back to back, no header, sizes PAK_SIZES:
               0 splash PNG, 1 sprite-sheet PNG, 2 kit PNG, 3 second splash PNG,
               4 frame table of 60 frames, 5 frame table of 20 frames,
               6 player names run together, 7 player records, 8 teams,
               9 sine, cosine and tangent tables.
  Textos.ntxt  the game's texts
  Cartas.ntxt  the skill cards' texts
  help.ntxt    the help pages

This script is a tool, not part of the build: Maven never sees it.
"""

import math
import os
import random
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT_DIR = os.path.join(ROOT, "src", "main", "resources")

# The sizes GameCanvas.loadResource cuts data.pak into (its resourceSizes table).
PAK_SIZES = [888, 406, 594, 511, 360, 120, 2017, 1344, 394, 384]


# ------------------------------------------------------------------------------------------------
# PNG

def png_chunk(kind, data):
    body = kind + data
    return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)


def make_png(width, height, palette, rows, size, note, alpha=None):
    """A palette PNG of exactly `size` bytes (4 bits a pixel when the palette has at most 16
    colours, else 8).

    rows: list of `height` byte strings of palette indices. alpha: optional tRNS bytes.
    The gap up to `size` is filled by a tEXt chunk (ancillary, ignored by decoders) placed
    before IEND."""
    depth = 4 if len(palette) <= 16 else 8
    raw = bytearray()
    previous = None
    for row in rows:
        row = bytes(row)
        assert len(row) == width and len(row) > 0
        if depth == 4:
            padded = row + (b"\x00" if width % 2 else b"")
            row = bytes((padded[i] << 4) | padded[i + 1] for i in range(0, len(padded), 2))
        if previous is None:
            previous = bytes(len(row))
        # Filter 2 (Up) turns a row equal to the one above into zeros; pick it when it is smaller.
        up = bytes((row[i] - previous[i]) & 0xFF for i in range(len(row)))
        if sum(1 for b in up if b) < sum(1 for b in row if b):
            raw += b"\x02" + up
        else:
            raw += b"\x00" + row
        previous = row
    head = b"\x89PNG\r\n\x1a\n"
    head += png_chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, depth, 3, 0, 0, 0))
    head += png_chunk(b"PLTE", b"".join(struct.pack("BBB", *rgb) for rgb in palette))
    if alpha is not None:
        head += png_chunk(b"tRNS", bytes(alpha))
    head += png_chunk(b"IDAT", zlib.compress(bytes(raw), 9))
    tail = png_chunk(b"IEND", b"")
    keyword = b"Comment\x00"
    gap = size - len(head) - len(tail) - 12 - len(keyword)
    if gap < 0:
        raise ValueError("PNG too large for its slot: %d > %d" % (len(head) + len(tail) + 12 + len(keyword), size))
    text = note.encode("latin-1")[:gap]
    text += b" " * (gap - len(text))
    out = head + png_chunk(b"tEXt", keyword + text) + tail
    assert len(out) == size
    return out


def flat_png(width, height, rgb, size, note):
    return make_png(width, height, [rgb], [bytes(width)] * height, size, note)


# ------------------------------------------------------------------------------------------------
# Sprite sheet and frame tables

# Palette of the sprite sheet (images 1 and 2 hold the same pixels).
CLEAR, PANEL, PANEL2, LIGHT, GREY, RED, BLUE, YELLOW, GREEN, WHITE, DARK = range(11)
SHEET_PALETTE = [
    (0, 0, 0),        # CLEAR: unused area, transparent
    (46, 74, 120),    # PANEL: menu row panels (frames 6-8)
    (36, 96, 58),     # PANEL2: title and status boxes (frames 12-14)
    (232, 232, 232),  # LIGHT: arrows and small icons
    (128, 128, 128),  # GREY
    (208, 40, 40),    # RED: home side
    (40, 80, 208),    # BLUE: away side
    (240, 208, 32),   # YELLOW
    (48, 160, 48),    # GREEN
    (255, 255, 255),  # WHITE
    (80, 80, 80),     # DARK
]
SHEET_ALPHA = [0] + [255] * (len(SHEET_PALETTE) - 1)
SHEET_WIDTH = 128
SHEET_MAX_HEIGHT = 255  # source y is stored as a byte minus 128, so 0..255

# Table 4 (60 frames, drawn from image 1): menu and interface pieces.
# Each entry: (width, height, colour, offX, offY). The code reads:
#   0/1 value-item arrows, 2/3 scroll-bar arrows (3's width = scroll-bar width), 4/5 "more rows"
#   arrows, 6-8 and 12-14 row panels (left cap, tile, right cap; 7's height = menu line height),
#   16 and 28 sub-menu arrows, 18-23 value icons, 36 (size read at load time), 40 locked-skill
#   icon, 42/43 team marks and scoreboard rows, 44-46 shoot-out marks (empty, miss, goal; 46's
#   width and 44's height size the marks), 54-57 tab buttons (plain, selected, locked,
#   locked+selected). The others get a small icon so that nothing the code draws is empty.
T4 = {}
for i in range(60):
    T4[i] = (8, 8, LIGHT, 0, 0)
T4.update({
    0: (4, 7, LIGHT, 0, 0), 1: (4, 7, LIGHT, 0, 0),
    2: (7, 4, LIGHT, 0, 0), 3: (7, 4, LIGHT, 0, 0),
    4: (7, 4, LIGHT, 0, 0), 5: (7, 4, LIGHT, 0, 0),
    6: (2, 12, PANEL, 0, 0), 7: (8, 12, PANEL, 0, 0), 8: (2, 12, PANEL, 0, 0),
    12: (2, 12, PANEL2, 0, 0), 13: (8, 12, PANEL2, 0, 0), 14: (2, 12, PANEL2, 0, 0),
    16: (4, 7, LIGHT, 0, 0), 28: (4, 7, LIGHT, 0, 0),
    36: (7, 7, LIGHT, 0, 0),
    40: (7, 8, GREY, 0, 0),
    42: (6, 6, RED, 0, 0), 43: (6, 6, BLUE, 0, 0),
    44: (5, 5, GREY, 0, 0), 45: (5, 5, RED, 0, 0), 46: (5, 5, GREEN, 0, 0),
    54: (10, 10, GREY, 0, 0), 55: (10, 10, LIGHT, 0, 0), 56: (10, 10, DARK, 0, 0),
    57: (10, 10, YELLOW, 0, 0),
})
for i in range(47, 54):
    T4[i] = (5, 5, LIGHT, 0, 0)

# Table 5 (20 frames, drawn from image 2 and, for 10-13, from image 1): match pieces.
#   0-2 skill icons (0's size lays out the bottom bar; the code draws an 18x17 charge bar inside),
#   3/4 icon marks (idle / active), 5-7 category marks, 10 injury mark, 11 caution card,
#   12 sending-off card, 13 pass-receiver marker, 15/16 home/away player dots (drawn 3 px up and
#   left of the player, clipped to 7x7), 17 the ball (same placement).
T5 = {}
for i in range(20):
    T5[i] = (8, 8, LIGHT, 0, 0)
T5.update({
    0: (22, 20, DARK, 0, 0), 1: (22, 20, DARK, 0, 0), 2: (22, 20, DARK, 0, 0),
    3: (3, 3, GREY, 0, 0), 4: (3, 3, YELLOW, 0, 0),
    5: (4, 4, GREEN, 18, 0), 6: (4, 4, RED, 18, 0), 7: (4, 4, BLUE, 18, 0),
    10: (5, 5, WHITE, 0, 0), 11: (4, 6, YELLOW, 0, 0), 12: (4, 6, RED, 0, 0),
    13: (7, 4, YELLOW, 0, 0),
    15: (7, 7, RED, 0, 0), 16: (7, 7, BLUE, 0, 0), 17: (3, 3, WHITE, 2, 2),
})


def pack_frames(tables):
    """Shelf-packs the frames of all tables into one sheet. Returns the pixel rows and, per
    table, the list of (offX, offY, w, h, srcX, srcY)."""
    pixels = [bytearray(SHEET_WIDTH) for _ in range(SHEET_MAX_HEIGHT)]
    x = y = shelf = 0
    placed = []
    blocks = {}
    for table in tables:
        frames = []
        for i in range(len(table)):
            w, h, colour, ox, oy = table[i]
            # Frames of the same size and colour share one block of the sheet.
            if (w, h, colour) in blocks:
                bx, by = blocks[(w, h, colour)]
                frames.append((ox, oy, w, h, bx, by))
                continue
            if x + w > SHEET_WIDTH:
                x, y, shelf = 0, y + shelf + 1, 0
            assert y + h <= SHEET_MAX_HEIGHT, "sheet too small"
            for yy in range(y, y + h):
                for xx in range(x, x + w):
                    pixels[yy][xx] = colour
            frames.append((ox, oy, w, h, x, y))
            blocks[(w, h, colour)] = (x, y)
            x += w + 1
            shelf = max(shelf, h)
        placed.append(frames)
    # The sheet ends at the bottom of the last shelf.
    return pixels[:y + shelf], placed


def frame_table(frames):
    out = bytearray()
    for ox, oy, w, h, sx, sy in frames:
        for v in (ox, oy, w, h, sx - 128, sy - 128):
            assert -128 <= v <= 127
            out += struct.pack("b", v)
    return bytes(out)


# ------------------------------------------------------------------------------------------------
# Teams and players

TEAMS = ("Arvenby Brimholt Corvane Dunmere Eskerton Falwick Glenrath Harrowin Istvale Jorvanta "
         "Kelbrook Lornby Mardale Nethmoor Ostravel Pelloran Quarrin Riven Saltmere Tarnwick "
         "Ulverin Valdoro Westlo Yarrowby Zelmont Ambria Bellmoor Crennick Drossel Emberlay "
         "Fennmark Gorse").split()
assert len(TEAMS) == 32

# Stored player type: 0 keeper, 1 defender, 2 midfielder, 3 forward (Bracket.loadData turns it
# into the weightTable row 3 - type, i.e. the formation row: 0 forwards .. 3 keeper).
# Squad order: entries 0-9 are the outfield starters in the order GameCanvas.placePlayers fills
# the formation (forwards, midfield, defence), entry 10 the keeper, 11-13 substitutes.
SQUAD_TYPES = [3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 0, 3, 2, 1]
NAMES_TOTAL = PAK_SIZES[6]

ONSETS = ["b", "c", "d", "f", "g", "h", "j", "k", "l", "m", "n", "p", "r", "s", "t", "v", "z",
          "br", "dr", "gr", "kr", "st", "tr", "bl", "pl", "v", "m", "l"]
VOWELS = ["a", "e", "i", "o", "u", "a", "e", "o"]
CODAS = ["", "", "", "n", "r", "l", "s", "k", "t"]
# Kept out of the invented names: rude syllables and well-known footballers' surnames.
BLOCKED = ["ass", "fuk", "fuc", "sex", "cum", "tit", "nig", "gay", "fag", "dik", "dic", "coc",
           "kok", "pis", "poo", "naz", "rap", "kil", "dam", "hel", "pee", "pen", "sux", "bum"]
KNOWN = {"pele", "kaka", "messi", "zico", "xavi", "raul", "puyol", "figo", "pires", "henry",
         "kahn", "totti", "pirlo", "toni", "nesta", "baggio", "best", "banks", "moore", "rush",
         "kane", "terry", "owen", "zola", "vieri", "dida", "cafu", "gullit", "stam", "deco",
         "nani", "pepe", "costa", "silva", "santos", "alves", "suarez", "forlan", "toure",
         "keita", "eto", "rossi", "sosa", "rivera", "mazzola", "lato", "boniek", "hagi", "baresi",
         "maldini", "kolo", "pato", "tevez", "milito", "zanetti", "crespo", "batista", "lima",
         "camus"}
# Common English words the syllables can spell; kept out so the names read as names.
WORDS = set("""plan bat sal len plat ban bet bit but cat cut dot fat fit gut hat hit hot hut kit lot
mat met net nut pat pet pit pot rat rot sat set sit tan ten tin ton van vat man men mon nun pan pin
pun ran run sun bus gas lab mud rub sob tub brat slot stun stab plot plus trap trim trot drum grab
grim grin grit brim bran brag drag drat drop stop step stem star stir blot blur plum trek tram
bag beg big bog bug dig dog fog hog jog log lag mug nag rag rug tag tug wig gun bun fun den hen
ken pen tan fan can con cod god nod pod rod lid kid bid rid hid mid sad bad dad lad mad pad had
lip hip dip tip rip sip nip zip top mop cop hop pop lap map nap tap cap gap sap jam ham dam ram
labor lemon melon metal moral motor novel panel petal pilot polar radar rival robot salon solar
tulip vapor tenor sonar sober later liter major manor minor mural total vital""".split())


def make_name(rng, length, used):
    while True:
        s = ""
        while len(s) < length:
            s += rng.choice(ONSETS) + rng.choice(VOWELS) + rng.choice(CODAS)
        if len(s) != length:
            continue
        low = s.lower()
        if low in used or low in KNOWN or low in WORDS or any(b in low for b in BLOCKED):
            continue
        if low[-2:] in ("br", "dr", "gr", "kr", "st", "tr", "bl", "pl") or low[-1] in "hjcvz":
            continue
        used.add(low)
        return s[0].upper() + s[1:]


def make_players():
    rng = random.Random(20070)
    count = 32 * 14
    lengths = [rng.choice([3, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 7, 3, 3, 4])
               for _ in range(count)]
    while sum(lengths) > NAMES_TOTAL:
        i = rng.randrange(count)
        if lengths[i] > 3:
            lengths[i] -= 1
    while sum(lengths) < NAMES_TOTAL:
        i = rng.randrange(count)
        if lengths[i] < 7:
            lengths[i] += 1
    used = set()
    names = [make_name(rng, n, used) for n in lengths]
    records = bytearray()
    for team in range(32):
        # A team rating between 58 and 86; each player varies around it. The weights are
        # percentages (Bracket.chance takes weight * table / 100) and stay within 40..99.
        base = 58 + (team * 11) % 29
        for slot in range(14):
            weight = max(40, min(99, base + rng.randint(-8, 8) - (6 if slot >= 11 else 0)))
            name = names[team * 14 + slot]
            records += bytes([len(name), SQUAD_TYPES[slot], weight])
    name_bytes = "".join(names).encode("ascii")
    return name_bytes, bytes(records)


def make_teams():
    out = bytearray([32])  # read and skipped by Bracket.loadData: the team count
    for name in TEAMS:
        raw = name.encode("ascii")
        out += bytes([len(raw)]) + raw + name[:3].upper().encode("ascii") + bytes([0])
    return bytes(out)


# ------------------------------------------------------------------------------------------------
# Trigonometry tables (Player.initTables / sin / cos / angleOf / approxDistance)
# Angles run 0..255 for a full turn; each 64-entry table covers the first quarter (entry i is
# the angle i * 90 / 64 degrees). Values are fixed point with 1024 = 1.0. The third table holds
# tan(i) * 1024 (capped at 32767, the largest signed short), which angleOf and approxDistance
# binary-search with (y << 10) / x.

def make_trig():
    out = bytearray()
    sin_t = [int(round(1024 * math.sin(math.radians(i * 90.0 / 64)))) for i in range(64)]
    cos_t = [int(round(1024 * math.cos(math.radians(i * 90.0 / 64)))) for i in range(64)]
    tan_t = [min(32767, int(round(1024 * math.tan(math.radians(i * 90.0 / 64))))) for i in range(64)]
    for table in (sin_t, cos_t, tan_t):
        for v in table:
            out += struct.pack(">h", v)
    return bytes(out)


# ------------------------------------------------------------------------------------------------
# Text tables

def text_table(groups):
    """groups: list of lists of strings (an empty list writes a group with no entries).
    Layout: u16 groupCount, u16 groupOffset[groupCount], then per group u16 count and count+1
    absolute u16 string pointers, followed by that group's UTF-8 strings. The file is a signed
    big-endian short N followed by the N bytes of the table."""
    header = 2 + 2 * len(groups)
    body = bytearray()
    offsets = []
    for entries in groups:
        start = header + len(body)
        offsets.append(start)
        encoded = [s.encode("utf-8") for s in entries]
        pos = start + 2 + 2 * (len(encoded) + 1)
        pointers = []
        for e in encoded:
            pointers.append(pos)
            pos += len(e)
        pointers.append(pos)
        body += struct.pack(">H", len(encoded))
        for p in pointers:
            body += struct.pack(">H", p)
        for e in encoded:
            body += e
    data = struct.pack(">H", len(groups)) + b"".join(struct.pack(">H", o) for o in offsets) + bytes(body)
    assert len(data) <= 32767 and max(offsets) <= 0xFFFF
    return struct.pack(">h", len(data)) + data


SOFT_KEYS = {
    0: "",           # no label
    1: "Return",     # help list opened during a match start (menuId 20)
    2: "OK",
    3: "Back",
    4: "Continue",
    5: "Cancel",
    6: "Yes",
    7: "No",
    8: "Menu",
    9: "Pause",
    10: "Next",
    11: "Skip",
    12: "Done",
    13: "Select",
    14: "Change",    # value rows (flag 0xE0000) and the second pick of a swap
    15: "Exit",
    16: "View",      # About / Help rows (flag 0x100000) and help topics
    17: "Open",
    18: "Play",
    19: "Save",
    20: "Edit",
    21: "Clear",
    22: "Retry",
    23: "Replay",
    24: "More",
    25: "Info",
    26: "Menu",      # in a match: opens the pause menu
    27: "Stop",
    28: "Start",
    29: "Use",       # skill cards screen
    30: "Quit",
    31: "Go",
    32: "Skills",    # in a match: opens the skill cards
    33: "Help",
    34: "Wait",      # a skill that cannot be played right now
    35: "Skip",      # skips the walk-on to the kick-off in a match
    36: "Kick",      # the player's set piece, ready to take
    37: "Ready",     # the other side's set piece
    38: "Swap",
    39: "Sub",
}

HELP_TOPICS = ["Controls", "Skill cards", "Tournament", "Tips"]

HELP_PAGES = [
    [
        "Your players run by themselves. You are the coach and give the orders.",
        "Left soft key: open the skill cards.",
        "Right soft key: pause menu with options and substitutions.",
        "Keys 1, 2 and 3 open the pass, shot and defence cards directly.",
        "In menus, move with the arrow keys and confirm with the middle key.",
    ],
    [
        "A card is an order for your team: a pass, a shot or a defensive move.",
        "A card only works at the right moment: shots need the ball near the goal, tackles need "
        "the other side to have it.",
        "After a card is played its group recharges. The bars at the bottom show the charge.",
        "Cards that cannot be played now are shown dimmed.",
    ],
    [
        "32 teams play in eight groups of four.",
        "The best two of each group go on to the knockout rounds.",
        "Win the final to take the cup and open a harder level.",
        "Your progress is saved after every match.",
        # The game drops the last two entries of this page; they are left empty.
        "",
        "",
    ],
    [
        "Pass forward before the defenders close in.",
        "Keep a defence card ready for dangerous attacks.",
        "Tired players slow down: use your substitutions.",
    ],
]


def textos():
    g = {}
    g[0] = [SOFT_KEYS[i] for i in range(len(SOFT_KEYS))]
    # Main menu rows
    g[1] = ["Play"]
    g[2] = ["Options"]
    g[3] = ["Help"]
    g[4] = ["About"]
    g[5] = ["More games"]
    g[6] = ["Exit"]
    # Play menu rows
    g[7] = ["Continue cup"]
    g[8] = ["New cup"]
    g[9] = ["Friendly match"]
    g[10] = ["Start cup"]
    # Option rows: each entry is one value of the row, picked by left/right
    g[12] = ["Sound: Off", "Sound: On"]
    g[13] = ["Volume: Low", "Volume: Medium", "Volume: High"]
    g[14] = ["Vibration: Off", "Vibration: On"]
    g[15] = ["Tutorial: Off", "Tutorial: On"]
    # Difficulty rows
    g[16] = ["Easy"]
    g[17] = ["Normal"]
    g[18] = ["Hard"]
    # Pause menu rows
    g[19] = ["Quit match"]
    g[20] = ["vs"]
    g[21] = ["Substitutes"]
    # Screen titles (two halves of the title bar)
    g[25] = ["Football"]
    g[26] = ["Play"]
    g[27] = ["Options"]
    g[28] = ["Help"]
    g[29] = ["About"]
    g[30] = ["Play"]
    g[31] = ["Pick team"]
    g[32] = ["Level"]
    g[33] = ["Friendly"]
    g[34] = ["Cup"]
    g[37] = ["Match"]
    g[38] = ["Match", "Group stage", "Last 16", "Quarter-final", "Semi-final", "Final"]
    g[39] = ["Squad"]
    g[40] = ["Line-up"]
    g[41] = ["Full time"]
    g[42] = ["Result"]
    g[43] = ["Substitutions"]
    g[44] = ["Group"]
    g[45] = ["Subs left"]
    g[46] = ["Loading..."]
    g[47] = ["Are you sure you want to quit?"]
    g[48] = ["Paused", "", "Press a key", "to go on"]
    g[49] = ["Pick a player to move."]
    g[50] = ["Now pick the player to swap with."]
    g[51] = ["Coach"]
    g[52] = list(HELP_TOPICS)
    g[53] = list(HELP_TOPICS)
    g[54] = [
        "Goal!",              # 0: with the score under it
        "Half time",          # 1
        "Free kick",          # 2: fouler and fouled shown
        "Penalty!",           # 3: fouler and fouled shown
        "Corner",             # 4
        "Kick-off",           # 5
        "Offside",            # 6: the offside player shown
        "Full time",          # 7
        "Extra time",         # 8
        "End of extra time",  # 9
        "Penalty shoot-out",  # 10
        "Goal kick",          # 11
        "Throw-in",           # 12
        "Saved!",             # 13
        "Missed!",            # 14
        "Sent off!",          # 15
    ]
    g[55] = ["Turn the sound on?"]
    g[56] = ["Start a new cup? The saved one will be lost."]
    g[57] = ["[teamName] enters the cup. Good luck, coach!"]
    g[58] = ["This level is locked. Win the cup on the level before it first."]
    g[59] = ["Look in your phone's games portal for more games."]
    g[62] = ["You won!", "You lost", "Draw"]
    g[63] = ["Goals"]
    g[64] = ["Suspended"]
    g[65] = ["Version", "1.0", "A football cup game for MIDP 2.0 phones.",
             "Lead one of 32 teams to the cup."]
    g[67] = ["Your team is out of the cup. Better luck next time!"]
    # Tutorial (shown during the first match while the tutorial is on)
    g[75] = ["Welcome, coach! Do you want short tips during this match?"]
    g[76] = ["Your players move by themselves. You give orders with the skill cards."]
    g[77] = ["Open the cards with the left soft key, or press 1, 2 or 3 for passes, shots and "
             "defence."]
    g[78] = ["A card needs the right moment: shots near the goal, tackles when the other side "
             "has the ball."]
    g[79] = ["Your team has the ball. Open the cards and play a pass!"]
    g[80] = ["A played card has to recharge. Watch the bars at the bottom of the screen."]
    g[81] = ["When the other side attacks, a tackle card can win the ball back."]
    g[82] = ["Half time. You can change players in the pause menu."]
    # Help lines for the difficulty rows
    g[83] = ["Slow rivals. Good for learning."]
    g[84] = ["A fair match for most coaches."]
    g[86] = ["Quick, sharp rivals."]
    g[88] = ["Champions! You won the cup. A harder level is now open."]
    g[89] = ["Champions! You won the cup on the hardest level."]
    count = max(g) + 1
    return [g.get(i, []) for i in range(count)]


# Skill cards: one group per skill code 0-12 (GameCanvas.itemStats rows; column 4 is the
# category: 0-4 passes, 5-8 shots, 9-12 defence).
# Entry 0: the card's name. Entry 1: a one-word label for the soft key. Entry 2: the hint shown
# after the name on the cards screen (a hint equal to name + "." shows the name alone).
CARDS = [
    ["Short pass", "Pass", "Pass to a team-mate nearby."],
    ["Through ball", "Pass", "Send a runner towards goal."],
    ["Cross", "Cross", "High ball into the box from the wing."],
    ["Switch play", "Switch", "Move the ball to the other wing."],
    ["Back pass", "Pass", "Play it safe back to the keeper."],
    ["Placed shot", "Shoot", "Aim for the far corner."],
    ["Power shot", "Shoot", "Hit it hard from range."],
    ["Header", "Head", "Head a high ball at goal."],
    ["Volley", "Volley", "Shoot a high ball first time."],
    ["Chase", "Chase", "Send a player after the ball."],
    ["Tackle", "Tackle", "Win the ball standing up."],
    ["Slide tackle", "Slide", "Risky, but it reaches further."],
    ["Clearance", "Clear", "Kick the ball away from your goal."],
]


def build():
    files = {}
    pixels, (t4, t5) = pack_frames([[T4[i] for i in range(60)], [T5[i] for i in range(20)]])
    note = "Placeholder art made by tools/make_resources.py; replace it with real art."
    pieces = [
        flat_png(128, 128, (30, 110, 46), PAK_SIZES[0], note),
        make_png(SHEET_WIDTH, len(pixels), SHEET_PALETTE, pixels, PAK_SIZES[1], note, SHEET_ALPHA),
        make_png(SHEET_WIDTH, len(pixels), SHEET_PALETTE, pixels, PAK_SIZES[2], note, SHEET_ALPHA),
        flat_png(128, 128, (16, 32, 64), PAK_SIZES[3], note),
        frame_table(t4),
        frame_table(t5),
    ]
    name_bytes, records = make_players()
    pieces += [name_bytes, records, make_teams(), make_trig()]
    for i, (piece, size) in enumerate(zip(pieces, PAK_SIZES)):
        assert len(piece) == size, "piece %d is %d bytes, wants %d" % (i, len(piece), size)
    files["data.pak"] = b"".join(pieces)
    files["Textos.ntxt"] = text_table(textos())
    files["Cartas.ntxt"] = text_table(CARDS)
    files["help.ntxt"] = text_table(HELP_PAGES)
    return files


def main():
    files = build()
    if "--check" in sys.argv[1:]:
        bad = 0
        for name, data in sorted(files.items()):
            path = os.path.join(OUT_DIR, name)
            same = os.path.exists(path) and open(path, "rb").read() == data
            print("%-12s %s" % (name, "up to date" if same else "DIFFERS"))
            bad += 0 if same else 1
        return 1 if bad else 0
    os.makedirs(OUT_DIR, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT_DIR, name), "wb") as f:
            f.write(data)
        print("wrote %s (%d bytes)" % (os.path.join("src", "main", "resources", name), len(data)))
    return 0


if __name__ == "__main__":
    sys.exit(main())

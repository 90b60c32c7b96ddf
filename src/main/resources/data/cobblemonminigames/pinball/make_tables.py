# Writes the pinball lookup tables (*.bin beside this script) that PinballData loads; run: python3 make_tables.py
import math
import os
import struct

OUT = os.path.dirname(os.path.abspath(__file__))


def save(name, data):
    with open(os.path.join(OUT, name + ".bin"), "wb") as f:
        f.write(bytes(data))


def words(values):  # little-endian 16-bit words, negatives as two's complement
    return struct.pack("<%dh" % len(values), *values)


def bearing(nx, ny):  # 256-step angle of an outward normal: 0 up, 0x40 right, 0x80 down, 0xC0 left (y grows down)
    return round(math.atan2(nx, -ny) * 128 / math.pi) % 256


# ---- Board geometry, in pixels; the ball is lost below y 0xA8 ----
# The playfield is x 8..152 and symmetric about x = 80; the flipper pivots sit at the feet of two funnels.
PIVOT_X, PIVOT_Y, FLIPPER_LENGTH, FLIPPER_HALF_WIDTH, FLIPPER_SWING, BALL = 54, 121, 17, 2.5, 28, 4


def funnel(x, y):  # side wall, and a funnel in line with the resting flipper's top edge down to its pivot (left half)
    slope = math.radians(FLIPPER_SWING)
    return x < 8 or (x <= PIVOT_X and y >= PIVOT_Y - FLIPPER_HALF_WIDTH / math.cos(slope) - (PIVOT_X - x) * math.tan(slope))


def wall(x, y, top, corner, entrance):
    if entrance and 153 <= x < 176 and y < 246 - x and (x >= 160 or y >= 64):
        return False  # launch lane (x 160..175) whose 45-degree floor rolls the ball out through a gap at y 64..
    if x > 80:
        x = 160 - x  # mirror image; this also closes the lane (x 153 and up) on the main map
    if y < top or funnel(x, y):
        return True
    cx, cy = 8 + corner, top + corner  # rounded top corners
    return x < cx and y < cy and math.hypot(x - cx, y - cy) > corner


# ---- Flippers: the left one swings from +28 degrees (down, state 0) to -28 (up, state 15) about its pivot ----
def flipper_angle(state):
    return math.radians(FLIPPER_SWING - 2 * FLIPPER_SWING * state / 15)


def flipper_nearest(x, y, state):  # distance from (x, y) to the flipper's centre line, nearest point, and radius along it
    a = flipper_angle(state)
    ux, uy = math.cos(a), math.sin(a)
    along = max(0.0, min(FLIPPER_LENGTH, (x - PIVOT_X) * ux + (y - PIVOT_Y) * uy))
    qx, qy = PIVOT_X + along * ux, PIVOT_Y + along * uy
    return math.hypot(x - qx, y - qy), qx, qy, along


def flipper_tables():
    # Ball centre (0x43 - 0x18 + i, 0x7A - 0x10 + j) is stored at state * 1536 + i * 32 + j (column-major, 48 x 32).
    radii, angles = [], []
    for state in range(16):
        for i in range(48):
            for j in range(32):
                x, y = 0x43 - 0x18 + i, 0x7A - 0x10 + j
                d, qx, qy, along = flipper_nearest(x, y, state)
                touching = d <= FLIPPER_HALF_WIDTH + BALL
                radii.append(max(1, round(along)) if touching else 0)
                a = bearing(x - qx, y - qy) if d > 0 else round(math.degrees(flipper_angle(state)) * 256 / 360) % 256
                angles.append(a if touching else 0)
    save("flipper_radii", radii)
    save("flipper_normal_angles", angles)
    # Speed given at radius r by a full-speed rise (0x333 per tick): surface speed times (1 + 3/8 restitution).
    # force = (0x333 * 4 * m) >> 8, surface speed = r * swing(rad) / 5 ticks * 256 in 8.8 fixed point.
    swing = math.radians(2 * FLIPPER_SWING)
    save("sFlipperRadiusMagnitudes", words([round(1.375 * r * swing / 5 * 256 * 256 / (0x333 * 4)) for r in range(32)]))


def flipper_masks():
    # 3 frames (states 0, 10, 15) x 16 tiles (4 x 4 block) x 8 rows, bit n = pixel column n; the left block is
    # map tiles x 6..9, y 13..16 and the right block x 10..13, its mirror image (x -> 160 - x).
    for side, x0 in (("left", 48), ("right", 80)):
        out = []
        for state in (0, 10, 15):
            for tile in range(16):
                for row in range(8):
                    y = 104 + tile // 4 * 8 + row
                    bits = 0
                    for b in range(8):
                        x = x0 + tile % 4 * 8 + b
                        lx = x if side == "left" else 160 - x
                        if funnel(lx, y) or flipper_nearest(lx, y, state)[0] <= FLIPPER_HALF_WIDTH:
                            bits |= 1 << b
                    out.append(bits)
        save("flipper_%s_masks_minigame" % side, out)


# ---- Static wall normals and push-out deltas, indexed by start * 16 + end of the solid arc of test points ----
def collision_tables():
    # Test point i lies at 22.5 * i degrees clockwise from +x, so the arc's middle point (start + (len - 1) / 2)
    # faces into the wall and the outward normal points the opposite way.
    normals, dxs, dys = [], [], []
    for start in range(16):
        for end in range(16):
            length = (end - start) % 16 + 1
            a = (192 + 16 * start + 8 * (length - 1)) % 256
            depth = max(32, 4 * 256 * (1 - math.cos(min(length, 15) * math.pi / 16)))  # ball's depth in the wall
            t = a * math.pi / 128
            normals.append(a)
            dxs.append(round(math.sin(t) * depth))
            dys.append(round(-math.cos(t) * depth))
    save("sCollisionNormals", words(normals))
    save("sCollisionXDeltas", words(dxs))
    save("sCollisionYDeltas", words(dys))


# ---- Per-table collision maps (32 x 30 tiles, index y * 32 + x) and their 8 x 8 tile masks ----
FULL = [0xFF] * 8
DIGLETTS = [(x, 2) for x in (1, 3, 5, 13, 15, 17)] + [(x, y) for y in (4, 6) for x in range(1, 18, 2)] \
    + [(x, 8) for x in range(3, 16, 2)]  # 31 top-left tiles of 2 x 2 blocks, clear of Dugtrio (x 8..11, y 2..3)
GRAVE_IDS = [[0x19, 0x1A, 0x1B], [0x1C, 0x27, 0x1D], [0x1E, 0x1F, 0x20]]
GRAVES = [(8, 5), (15, 4), (4, 8), (14, 9)]  # PinballSimulation.GENGAR_GRAVESTONES


def gravestone_mask(r, c):  # a 24 x 24 stone with a round top, split into 3 x 3 tiles
    return [sum(1 << b for b in range(8)
                if 3 <= c * 8 + b <= 20 and (r * 8 + row >= 12 or math.hypot(c * 8 + b - 11.5, r * 8 + row - 12) <= 8.5))
            for row in range(8)]


def collision_map(table):
    top, corner = (16, 0) if table == "diglett" else (8, 24)
    masks = {0: [0] * 8, 1: FULL, 2: [0] * 8}  # 0 empty (Gengar's crumbled stones), 2 empty (a knocked-down Diglett)
    overlay = {}
    for r in range(4):
        for c in range(4):
            overlay[6 + c, 13 + r] = 0xE0 + r * 4 + c  # flipper tiles: masks come from the flipper's frame
            overlay[10 + c, 13 + r] = 0xF0 + r * 4 + c
    if table == "diglett":
        masks.update({t: FULL for t in range(0x14, 0x1C)})  # Dugtrio 0x14..0x18, Diglett 0x19..0x1B
        for x, y in DIGLETTS:
            overlay.update({(x, y): 0x19, (x + 1, y): 0x19, (x, y + 1): 0x1A, (x + 1, y + 1): 0x1B})
    if table == "gengar":
        for cx, cy in GRAVES:
            for r in range(3):
                for c in range(3):
                    overlay[cx - 1 + c, cy - 1 + r] = GRAVE_IDS[r][c]
                    masks[GRAVE_IDS[r][c]] = gravestone_mask(r, c)
    ids = {tuple(m): t for t, m in masks.items() if t < 0x14 and t != 2}
    free = (t for t in range(3, 0xE0) if not 0x14 <= t <= 0x27)
    for entrance in (False, True):
        tiles = []
        for ty in range(30):
            for tx in range(32):
                rows = tuple(sum(1 << b for b in range(8) if wall(tx * 8 + b, ty * 8 + row, top, corner, entrance))
                             for row in range(8))
                if (tx, ty) in overlay:
                    assert overlay[tx, ty] >= 0xE0 or not any(rows), (table, tx, ty)  # targets sit on open floor
                    tiles.append(overlay[tx, ty])
                    continue
                if rows not in ids:
                    ids[rows] = next(free)
                    masks[ids[rows]] = list(rows)
                tiles.append(ids[rows])
        save("bg_collision_map_%s%s" % (table, "_entrance" if entrance else ""), tiles)
    save("bg_collision_masks_%s" % table, [b for t in range(0xE0) for b in masks.get(t, [0] * 8)])


# ---- Target images: w x h bytes (index y * w + x) centred on the target; each pixel is a ball centre that
# touches it, holding half the outward normal's angle, or 0xFF where the ball is clear ----
def target(name, w, h, rx, ry):  # an ellipse whose semi-axes already include the ball's radius
    out = []
    for py in range(h):
        for px in range(w):
            # Centred half a pixel up-left of (w / 2, h / 2) so no pixel is the exact top, and the top is a
            # roof at least 10 half-steps (28 degrees, the funnel slope) off vertical so a ball rolls off it.
            dx, dy = px - w // 2 + 0.5, py - h // 2 + 0.5
            half = round(bearing(dx / rx ** 2, dy / ry ** 2) / 2) % 128
            if dy < 0:
                half = max(half, 10) if dx > 0 else min(half, 118)
            out.append(0xFF if (dx / rx) ** 2 + (dy / ry) ** 2 > 1 else half)
    save(name + "_normal_angles", out)


if __name__ == "__main__":
    collision_tables()
    flipper_tables()
    flipper_masks()
    for t in ("meowth", "diglett", "seel", "gengar"):
        collision_map(t)
    save("sDiglettCoords", words([v for xy in DIGLETTS for v in xy]))
    target("meowth", 48, 40, 18, 16)
    target("meowth_jewel", 24, 24, 10, 10)
    target("seel", 32, 32, 14, 12)
    target("gastly", 32, 32, 13, 13)
    target("haunter", 32, 40, 14, 18)
    target("gengar", 48, 64, 22, 30)

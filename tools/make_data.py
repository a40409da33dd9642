#!/usr/bin/env python3
"""Writes the game's binary data into src/main/resources: blank placeholder
art, the UTF-16 text files, the MIDI file, the actor animations, the tile map
and the level scripts. Run from the repository root: python3 tools/make_data.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(name, w, h, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    row = b'\0' + bytes(rgb) * w
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def text(name, lines):
    write(name, b'\xfe\xff' + ''.join(line + '\r\n' for line in lines).encode('utf-16-be'))


text('config.ini', ['rms=QN', 'width=240', 'height=320', 'frameDelay=40', 'debug=0', 'soundOn=0', 'autoAim=0',
                    'musicEnabled=1', 'loopMusic=0', 'showTopBar=0', 'fontSize=0', 'strings=/text.txt'])
text('text.txt', ['QN', 'High Scores', 'Music On', 'Music Off', '', '', '', 'Paused', '', '', '',
                  'Loading...', '', 'Resume', 'Main Menu', 'Exit', 'Game Over', '', '', 'Saving...', 'Saved',
                  '', 'Loading save...', 'Loaded', 'Failed',
                  '^'.join(['HELP', '', 'Moving:', 'Arrows or 2/4/6/8 move.', 'Press a direction twice to run.', '',
                            'Fighting:', 'Fire or 5 strikes.', 'Three blows in a row', 'make a combo.',
                            'The combo count shows', 'at the top left.', 'The struck enemy shows', 'its face and hp bar.', '',
                            'Enemies:', 'They close in, strike,', 'charge and throw.', 'Keep them in front of you.', '',
                            'Levels:', 'Clear level 1 of its enemies.', 'The game saves there.', 'Then ride level 2', 'to its end.', '',
                            'Keys:', 'Left soft key: pause menu.', 'Right soft key: pause.', 'Any soft key resumes.', '',
                            'Continue in the main menu', 'resumes the last save.']),
                  'ABOUT^A beat-\'em-up for MIDP 2.0 phones.^Version 1.0'])
png('logo.png', 120, 356, (200, 40, 40))
png('sign.png', 96, 16, (255, 255, 255))
png('cover.png', 240, 320, (120, 20, 20))
png('mt.png', 120, 140, (240, 200, 0))
png('top.png', 120, 24, (255, 200, 0))
png('e.png', 312, 12, (255, 255, 255))
png('hiNum.png', 120, 12, (255, 255, 0))
for i, (w, h, rgb) in enumerate([(240, 62, (90, 90, 160)), (240, 62, (100, 100, 170)), (240, 62, (110, 110, 180)),
                                 (100, 40, (230, 230, 230)), (240, 62, (60, 120, 60)), (40, 30, (200, 60, 60)),
                                 (40, 30, (60, 200, 60)), (40, 30, (60, 60, 200)), (40, 30, (200, 200, 60)),
                                 (240, 100, (140, 70, 20)), (240, 40, (20, 70, 140)), (40, 40, (160, 20, 160)),
                                 (40, 40, (20, 160, 160))]):
    png('t/0%d.png' % (i + 1), w, h, rgb)
write('bgm.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
      + b'MTrk' + struct.pack('>I', 12) + b'\x00\xff\x51\x03\x07\xa1\x20\x83\x00\xff\x2f\x00')


def u8(v):
    return struct.pack('>B', v & 0xff)


def u16(v):
    return struct.pack('>H', v & 0xffff)


NO_BOX = (0, 0, 0, 0)
STAND = ((0, 0, 0, 0), (-10, -44, 10, 0))
STRIKE = ((-44, -40, -4, -10), (-10, -44, 10, 0))
DOWN = (NO_BOX, NO_BOX)


def ani(name, mode, w, h, frames, anims, slot=0):
    """One module (the whole image in the actor's id-list slot), frames of (boxes, dy),
    anims of [(frame, ticks)]; boxes are (hit, hurt), each x1,y1,x2,y2 for an actor facing left."""
    out = struct.pack('>bb', mode, 0) + u16(1) + u16(slot) + u16(0) + u16(0) + u8(w) + u8(h) + u16(len(frames))
    for boxes, dy in frames:
        if mode & 1:
            out += struct.pack('>4b', *boxes[0])
        if mode & 2:
            out += struct.pack('>4b', *boxes[1])
        out += u8(1) + struct.pack('>hbbb', 0, 0, -(w // 2), dy - h)
    out += u16(len(anims))
    for anim in anims:
        out += u8(len(anim)) + b''.join(struct.pack('>hb', f, t) for f, t in anim)
    write(name, out)


FIGHTER = [(STAND, 0), (STRIKE, 0), (DOWN, 24)]
FIGHTER_ANIMS = [[(0, 5)], [(0, 4)], [(0, 3)], [(0, 2), (1, 3), (0, 2)], [(0, 2), (1, 3), (0, 2)],
                 [(0, 2), (1, 4), (0, 2)], [(0, 6)], [(2, 4)], [(2, 4)], [(2, 4)], [(2, 10)], [(0, 6)], [(2, 15)]]
RIDER_ANIMS = [[(0, 5)], [(0, 4)], [(1, 8)], [(0, 8)], [(1, 15)]]
for name, rgb in [('qn1', (40, 90, 220)), ('qn2', (40, 90, 220)), ('qn3', (40, 90, 220)), ('qn4', (40, 90, 220)),
                  ('qn5', (40, 90, 220)), ('qn6', (150, 60, 200)), ('bq1', (200, 120, 40)), ('bq2', (200, 120, 40)),
                  ('bq3', (200, 120, 40)), ('bq11', (220, 180, 40)), ('gl11', (60, 160, 60)), ('gl12', (60, 160, 60)),
                  ('gl13', (60, 160, 60)), ('gl14', (30, 110, 30)), ('zxc1', (150, 60, 200)), ('zxc2', (150, 60, 200)),
                  ('npc1', (160, 160, 160)), ('npc2', (130, 130, 130)), ('npc3', (100, 100, 100))]:
    png(name + '.png', 32, 48, rgb)
ani('qn1.ani', 3, 32, 48, FIGHTER, FIGHTER_ANIMS)
ani('bq1.ani', 3, 32, 48, FIGHTER, FIGHTER_ANIMS)
ani('bq2.ani', 3, 32, 48, FIGHTER, FIGHTER_ANIMS)
ani('gl1.ani', 3, 32, 48, FIGHTER, FIGHTER_ANIMS)
ani('gl2.ani', 3, 32, 48, FIGHTER, FIGHTER_ANIMS)
ani('qn2.ani', 3, 32, 48, [(((0, 0, 0, 0), (-16, -44, 16, 0)), 0), (DOWN, 24)], RIDER_ANIMS)
ani('zxc1.ani', 3, 32, 48, [(((-20, -40, 20, 0), (-12, -44, 12, 0)), 0), (DOWN, 24)], RIDER_ANIMS)
for i in (1, 2, 3):
    ani('npc%d.ani' % i, 3, 32, 48, [(STAND, 0)], [[(0, 10)]])
png('bq.png', 12, 12, (250, 250, 80))
ani('bq.ani', 1, 12, 12, [(((-6, -6, 6, 6), NO_BOX), 30)], [[(0, 4)], [(0, 4)]])
png('light.png', 24, 24, (255, 255, 200))
ani('light.ani', 0, 24, 24, [(DOWN, -16)], [[(0, 3)], [(0, 4)], [(0, 6)]])
png('boom.png', 24, 24, (255, 120, 0))
png('num1.png', 80, 10, (255, 255, 255))
png('num2.png', 32, 10, (255, 255, 255))
png('num4.png', 88, 10, (255, 220, 0))
png('pUi.png', 240, 57, (50, 50, 70))
png('hit.png', 24, 10, (255, 80, 0))
png('head.png', 80, 20, (230, 180, 140))
png('win.png', 120, 40, (255, 215, 0))
png('lost.png', 120, 60, (120, 0, 0))
png('end.png', 120, 60, (0, 120, 0))

ROWS, COLS = 12, 45
png('m/tt01.png', 240, 72, (120, 170, 230))
png('m/tt.png', 32, 16, (110, 100, 90))
write('m/1.map', u8(0) + u16(ROWS) + u16(COLS) + u8(16) + u8(16) + u16(0) * (ROWS * COLS)
      + u16(ROWS) + u16(COLS) + u8(16) + u8(16)
      + b''.join((b'\x00' if 5 <= r <= 9 else b'\x01') * COLS for r in range(ROWS)))
png('m/road.png', 480, 150, (150, 190, 230))


def L(v):
    return (-14, v)


def S(i):
    return (0, i)


def script(name, vars, scripts, strings):
    """ScriptRunner's format; each command is [op, args...], each arg a (tag, value)."""
    out = b'' if vars is None else u16(len(vars)) + b''.join(struct.pack('>h', v) for v in vars)
    out += u16(len(scripts))
    for commands in scripts:
        out += u16(len(commands))
        for command in commands:
            args = [(0, command[0])] + list(command[1:])
            out += u8(len(args)) + b''.join(struct.pack('>bh', tag, value) for tag, value in args)
    out += u16(len(strings))
    for s in strings:
        out += struct.pack('>h', len(s)) + s.encode('utf-16-be')
    write(name, out)


script('start.s', [0, 0, 0, 0], [
    [[-10], [1, S(0), S(1), L(0), L(0), L(0)], [7, L(0), L(0), L(3), L(9), L(9), L(1)], [12, L(0), L(1)],
     [14, L(0), L(30), L(-1), L(-1)], [5, L(1), L(5), L(1), L(0)], [23, L(0), L(5)]],
    [[-10], [6, L(1)], [5, L(2), L(5), L(2), L(0)], [23, L(1), L(5)]],
    [[-10], [6, L(-1)], [3, L(16), L(0), L(0), S(2)], [-8, S(2), L(0)]],
], ['m/tt.png', 'm/1.map', '/2.s'])
script('2.s', None, [
    [[-10], [1, S(0), S(1), L(1), L(480), L(272)], [7, L(1), L(0), L(3), L(9), L(9), L(1)], [20, L(5)],
     [5, L(1), L(6), L(1)]],
    [[-10], [6, L(-1)], [4, L(40)], [3, L(14), L(0), L(1)]],
], ['m/road.png', '-'])

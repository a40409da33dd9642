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

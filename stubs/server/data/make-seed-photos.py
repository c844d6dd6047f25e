#!/usr/bin/env python3
# Writes the seed records' photos for ApiStub (files/seed/*.png): 96x64 RGB PNGs, a solid color with
# white diagonal stripes, so each of a record's three photos is told apart by its color.
import struct, zlib, os

def png(path, rgb, w=96, h=64):
    rows = b''.join(b'\0' + b''.join(bytes((255, 255, 255)) if (x + y) % 32 < 6 else bytes(rgb) for x in range(w))
                    for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

os.chdir(os.path.dirname(os.path.abspath(__file__)))
os.makedirs('files/seed', exist_ok=True)
for name, rgb in [('1-mileage', (200, 40, 40)), ('1-station-monitor', (40, 160, 60)), ('1-receipt-slip', (40, 70, 200)),
                  ('2-mileage', (230, 150, 20)), ('2-receipt-slip', (120, 40, 160))]:
    png('files/seed/%s.png' % name, rgb)

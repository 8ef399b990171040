#!/usr/bin/env python3
"""Writes the stand-in server's small book files into data/ (run from anywhere; no downloads).
NONE: book1.epub, book2.pdf, book3.zip (image pages); MOA: book4.epub; KM: book5.pdf; plus cover.png;
the audio book's two parts book6-1.wav, book6-2.wav (a short tone each).
The MOA and KM files are plain books too: their DRM is only what the catalogue says."""
import math, os, struct, zlib, zipfile

here = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
os.makedirs(here, exist_ok=True)

def png(w, h, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))

def epub(path, title):
    with zipfile.ZipFile(path, "w") as z:
        z.writestr(zipfile.ZipInfo("mimetype"), "application/epub+zip")  # stored, first
        z.writestr("META-INF/container.xml", '<?xml version="1.0"?><container version="1.0" '
                   'xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile '
                   'full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>')
        z.writestr("OEBPS/content.opf", '<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" '
                   'version="3.0" unique-identifier="id"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/">'
                   '<dc:identifier id="id">%s</dc:identifier><dc:title>%s</dc:title><dc:language>en</dc:language>'
                   '<meta property="dcterms:modified">2024-01-01T00:00:00Z</meta></metadata><manifest>'
                   '<item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>'
                   '<item id="c1" href="c1.xhtml" media-type="application/xhtml+xml"/>'
                   '<item id="c2" href="c2.xhtml" media-type="application/xhtml+xml"/></manifest>'
                   '<spine><itemref idref="c1"/><itemref idref="c2"/></spine></package>' % (path[-10:], title))
        z.writestr("OEBPS/nav.xhtml", '<?xml version="1.0"?><html xmlns="http://www.w3.org/1999/xhtml" '
                   'xmlns:epub="http://www.idpf.org/2007/ops"><head><title>%s</title></head><body><nav epub:type="toc">'
                   '<ol><li><a href="c1.xhtml">One</a></li><li><a href="c2.xhtml">Two</a></li></ol></nav></body></html>' % title)
        for n in (1, 2):
            z.writestr("OEBPS/c%d.xhtml" % n, '<?xml version="1.0"?><html xmlns="http://www.w3.org/1999/xhtml">'
                       '<head><title>%s</title></head><body><h1>Chapter %d</h1><p>%s, chapter %d.</p></body></html>'
                       % (title, n, title, n))

def pdf(path, title, pages=2):
    objs = ["<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [%s] /Count %d >>" % (" ".join("%d 0 R" % (4 + 2 * i) for i in range(pages)), pages),
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    for i in range(pages):
        text = "BT /F1 18 Tf 40 700 Td (%s - page %d) Tj ET" % (title, i + 1)
        objs.append("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Resources << /Font << /F1 3 0 R >> >> "
                    "/Contents %d 0 R >>" % (5 + 2 * i))
        objs.append("<< /Length %d >>\nstream\n%s\nendstream" % (len(text), text))
    out, offs = b"%PDF-1.4\n", []
    for i, o in enumerate(objs):
        offs.append(len(out))
        out += ("%d 0 obj\n%s\nendobj\n" % (i + 1, o)).encode()
    xref = len(out)
    out += ("xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1)).encode()
    out += b"".join(("%010d 00000 n \n" % o).encode() for o in offs)
    out += ("trailer\n<< /Size %d /Root 1 0 R /Info << /Title (%s) >> >>\nstartxref\n%d\n%%%%EOF\n"
            % (len(objs) + 1, title, xref)).encode()
    open(path, "wb").write(out)

epub(os.path.join(here, "book1.epub"), "First Book")
pdf(os.path.join(here, "book2.pdf"), "Second Book")
with zipfile.ZipFile(os.path.join(here, "book3.zip"), "w") as z:
    for i, c in enumerate([(200, 40, 40), (40, 200, 40), (40, 40, 200)]):
        z.writestr("page%02d.png" % (i + 1), png(60, 80, c))
epub(os.path.join(here, "book4.epub"), "Fourth Book")
pdf(os.path.join(here, "book5.pdf"), "Fifth Book")
open(os.path.join(here, "cover.png"), "wb").write(png(30, 40, (120, 90, 30)))
for n, hz in ((1, 440), (2, 660)):  # 0.2 s of 8-bit mono at 8 kHz
    pcm = bytes(128 + int(60 * math.sin(2 * math.pi * hz * i / 8000)) for i in range(1600))
    open(os.path.join(here, "book6-%d.wav" % n), "wb").write(b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt "
        + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data" + struct.pack("<I", len(pcm)) + pcm)

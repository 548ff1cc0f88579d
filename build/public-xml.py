#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml), pinning each resource that res/ defines to
its number in the first commit's R.java, so that aapt's ids and the app's R agree.
Run from the project's root after adding a resource: python3 build/public-xml.py"""
import os, re, glob

R = 'src/main/java/com/melrevio/mac30driver/R.java'
res = 'src/main/res'
numbers, kind = {}, None
for line in open(R, encoding='utf-8'):
    m = re.search(r'class (\w+) \{', line)
    if m:
        kind = m.group(1)
    m = re.search(r'static int (\w+) = (\d+);', line)
    if m:
        numbers[(kind, m.group(1))] = int(m.group(2))

defined = set()
for path in glob.glob(res + '/*/*'):
    folder = os.path.basename(os.path.dirname(path)).split('-')[0]
    name = os.path.basename(path).split('.')[0]
    if folder == 'values':
        text = open(path, encoding='utf-8').read()
        for t, n in re.findall(r'<(string|color|dimen|style|array|string-array)\s+name="([^"]+)"', text):
            defined.add(({'string-array': 'array'}.get(t, t), n.replace('.', '_')))
    else:
        defined.add((folder, name))
        for n in re.findall(r'@\+?id/(\w+)', open(path, encoding='utf-8', errors='ignore').read()):
            defined.add(('id', n))

ids = sorted(n for k, n in defined if k == 'id' and ('id', n) in numbers)
with open(res + '/values/ids.xml', 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    f.writelines('    <item type="id" name="%s" />\n' % n for n in ids)
    f.write('</resources>\n')
with open(res + '/values/public.xml', 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for k, n in sorted(defined):
        if (k, n) in numbers:
            name = n.replace('_', '.') if k == 'style' else n
            f.write('    <public type="%s" name="%s" id="0x%08x" />\n' % (k, name, numbers[(k, n)]))
    f.write('</resources>\n')

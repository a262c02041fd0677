#!/usr/bin/env python3
"""Writes src/main/stable-ids.txt: one line per resource shipped in src/main/res whose name is in a
hand-written id holder, with that holder's number (aapt2 --stable-ids pins it).
Run from the project root after adding or removing a resource: python3 tools/stable-ids.py"""
import os, re, sys, glob

HOLDERS = ["com/norvovia/AppResources.java", "com/vellevik/lib_base/AppResources.java",
           "com/umeng/socialize/core/R.java", "com/vellevik/lib_res/ResourceIds.java"]
PACKAGE = "com.norvovia"
VALUE_TAGS = {"string", "color", "dimen", "integer", "style", "attr", "bool", "array",
              "string-array", "integer-array", "plurals", "drawable"}

pinned, errors = {}, []
for holder in HOLDERS:
    kind = None
    for line in open(os.path.join("src/main/java", holder), encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static (?:final )?int (\w+) = (-?\d+);", line)
        if m and kind:
            key, value = (kind, m.group(1)), int(m.group(2)) & 0xFFFFFFFF
            if pinned.setdefault(key, value) != value:
                errors.append(f"{holder}: {kind}/{m.group(1)} differs from another holder")

shipped = set()
for path in glob.glob("src/main/res/*/*"):
    folder, name = path.split(os.sep)[-2:]
    kind = folder.split("-")[0]
    text = open(path, encoding="utf-8", errors="ignore").read() if path.endswith(".xml") else ""
    if kind == "values":
        for tag, res in re.findall(r"<(\w[\w-]*)\s+[^>]*?name=\"([^\"]+)\"", text):
            if tag == "item":
                t = re.search(r"<item\s+[^>]*type=\"(\w+)\"[^>]*name=\"%s\"|<item\s+[^>]*name=\"%s\"[^>]*type=\"(\w+)\"" % (re.escape(res), re.escape(res)), text)
                if t:
                    shipped.add((t.group(1) or t.group(2), res))
            elif tag in VALUE_TAGS:
                shipped.add(({"string-array": "array", "integer-array": "array"}.get(tag, tag), res.replace(".", "_")))
    else:
        shipped.add((kind, name.split(".")[0]))
    shipped.update(("id", i) for i in re.findall(r"@\+id/(\w+)", text))

lines = sorted(f"{PACKAGE}:{k}/{n} = 0x{pinned[(k, n)]:08x}" for k, n in shipped if (k, n) in pinned)
open("src/main/stable-ids.txt", "w").write("".join(l + "\n" for l in lines))
print("\n".join(errors) or f"{len(lines)} pinned ids", file=sys.stderr)
sys.exit(1 if errors else 0)

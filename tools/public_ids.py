#!/usr/bin/env python3
"""Keeps the given R.java the one list of resource ids: writes target/generated-res/values/
public.xml (every resource that src/main/res defines, with its R.java value) and ids.xml (every
R.id), so that aapt gives each resource exactly the id the code was compiled against."""
import os
import re
import sys
from xml.etree import ElementTree

root = sys.argv[1] if len(sys.argv) > 1 else "."
r_java = open(os.path.join(root, "src/main/java/com/daltavex/sns/R.java"), encoding="utf-8").read()
ids = {}
for block in re.finditer(r"static final class (\w+) \{(.*?)\n    \}", r_java, re.S):
    ids[block.group(1)] = dict(re.findall(r"int (\w+) = (\d+);", block.group(2)))

res = os.path.join(root, "src/main/res")
defined = set()
for folder in sorted(os.listdir(res)):
    kind = folder.split("-")[0]
    for name in os.listdir(os.path.join(res, folder)):
        if kind != "values":
            defined.add((kind, name.split(".")[0]))
            continue
        for item in ElementTree.parse(os.path.join(res, folder, name)).getroot():
            tag = item.tag.replace("string-array", "array").replace("integer-array", "array")
            if tag == "declare-styleable":
                defined.update(("attr", a.get("name")) for a in item if ":" not in a.get("name"))
            elif tag != "item" or item.get("type"):
                defined.add((item.get("type") or tag, item.get("name")))

missing = []
public = []
for kind, name in sorted(defined):
    if kind == "id":
        continue
    value = ids.get(kind, {}).get(name.replace(".", "_"))
    if value is None:
        missing.append("%s/%s" % (kind, name))
    else:
        public.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, int(value)))
if missing:
    sys.exit("resources that R.java lacks (give each a new R field): " + ", ".join(missing))
for name, value in sorted(ids.get("id", {}).items()):
    public.append('  <public type="id" name="%s" id="0x%08x"/>' % (name, int(value)))

out = os.path.join(root, "target/generated-res/values")
os.makedirs(out, exist_ok=True)
with open(os.path.join(out, "public.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n%s\n</resources>\n" % "\n".join(public))
with open(os.path.join(out, "ids.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n%s\n</resources>\n" % "\n".join(
        '  <item type="id" name="%s"/>' % name for name in sorted(ids.get("id", {}))))

#!/usr/bin/env python3
"""Puts the AAR libraries to use, since Maven puts no AAR on a class path: unpacks each one
(target/aar-files/main -> target/aars, target/aar-files/test -> target/test-aars), adds the
classes of its classes.jar and libs/*.jar to target/classes (test ones to target/test-aar-classes),
then packages the app's resources with Debian's aapt for Robolectric and writes the R classes
that the libraries load at run time (their classes.jar files hold none).

Usage: aapt.py <project dir> <target dir> <framework-res.apk>
The app's own R.java stays as written in src/main/java: res/values/public.xml pins its ids.
Only the plain values of each library (strings, ids, dimens, integers, bools, colours, and styles
of plain framework attributes) are packaged: their other styles and attributes name framework
attributes newer than Debian's framework-res.apk.
"""
import glob, io, os, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

base, target, framework = sys.argv[1:4]

for kind, unpacked, classes in (("main", "aars", "classes"), ("test", "test-aars", "test-aar-classes")):
    for aar in sorted(glob.glob(os.path.join(target, "aar-files", kind, "*.aar"))):
        out = os.path.join(target, unpacked, os.path.basename(aar)[:-4])
        if os.path.isdir(out):
            continue
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == "classes.jar" or name.startswith("libs/") and name.endswith(".jar"):
                    with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                        # META-INF/*.kotlin_module files tell Kotlin where top-level functions live.
                        jar.extractall(os.path.join(target, classes), [n for n in jar.namelist()
                            if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])
            z.extractall(out)

KEEP = {"string", "dimen", "integer", "bool", "color", "plurals"}
NAMESPACES = {"xliff": "urn:oasis:names:tc:xliff:document:1.2", "tools": "http://schemas.android.com/tools"}
for prefix, uri in NAMESPACES.items():
    ET.register_namespace(prefix, uri)

packages, entries = [], {}
for aar in sorted(glob.glob(os.path.join(target, "aars", "*"))):
    manifest = os.path.join(aar, "AndroidManifest.xml")
    if not os.path.exists(manifest):
        continue
    packages.append(ET.parse(manifest).getroot().get("package"))
    for values in glob.glob(os.path.join(aar, "res", "values", "*.xml")):
        for el in ET.parse(values).getroot():
            name = el.get("name")
            if el.tag == "item" and el.get("type") == "id" or el.tag == "id":
                entries[("id", name)] = '<item type="id" name="%s"/>' % name
            elif el.tag in KEEP and not re.search(r"[@?]\w|%$", "".join(el.itertext()).strip()):
                entries[(el.tag, name)] = ET.tostring(el, encoding="unicode").strip()
            # Plain framework-attribute styles, such as Compose's DialogWindowTheme, which its
            # dialogs load at run time.
            elif el.tag == "style" and el.get("parent") is None and "." not in name and all(
                    i.get("name", "").startswith("android:") and not re.search(r"[@?]", i.text or "") for i in el):
                entries[(el.tag, name)] = ET.tostring(el, encoding="unicode").strip()
    # The library's own ids that live only in layouts or R.txt.
    rtxt = os.path.join(aar, "R.txt")
    if os.path.exists(rtxt):
        for line in open(rtxt, encoding="utf-8"):
            parts = line.split()
            if len(parts) >= 3 and parts[1] == "id":
                entries.setdefault(("id", parts[2]), '<item type="id" name="%s"/>' % parts[2])

libres = os.path.join(target, "lib-res", "values")
os.makedirs(libres, exist_ok=True)
with open(os.path.join(libres, "values.xml"), "w", encoding="utf-8") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources %s>\n' % " ".join('xmlns:%s="%s"' % kv for kv in NAMESPACES.items()))
    for key in sorted(entries):
        f.write("  " + re.sub(r"\s+xmlns:\w+=\"[^\"]*\"", "", entries[key]) + "\n")
    f.write("</resources>\n")

packages = sorted(set(packages) - {"io.github.quademex.yichuan"})
gen = os.path.join(target, "generated-sources", "aapt")
os.makedirs(gen, exist_ok=True)
subprocess.run([
    "aapt", "package", "-f", "-m", "--auto-add-overlay",
    "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
    "-S", os.path.join(base, "src", "main", "res"),
    "-S", os.path.join(target, "lib-res"),
    "-I", framework,
    "-F", os.path.join(target, "resources.ap_"),
    "-J", gen,
    "--custom-package", packages[0],
    "--extra-packages", ":".join(packages[1:]),
], check=True)

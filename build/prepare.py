#!/usr/bin/env python3
"""Build step run by Maven at generate-sources.

1. Unpacks every AAR that Maven copied into target/aars (and target/aars-test for test-only ones) and
   puts their classes.jar and libs/*.jar contents on the class path (target/classes, target/test-aar-classes).
2. Rewrites the AARs' resources into what Debian's aapt (aapt1) reads, then runs one
   `aapt package` over src/main/res and them: R.java into target/generated-sources/r, and the
   resource package target/resources.ap_ that Robolectric loads.
3. Lays out the sources in the build: src/main/java less the files named in excluded-sources.txt,
   into target/generated-sources/app.
"""
import os, re, shutil, subprocess, sys, zipfile, filecmp

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# Framework attributes newer than the API 29 framework-res.apk that aapt links against.
NEW_ATTRS = {"lStar", "windowSplashScreenBackground"}


def unpack_aars():
    aar_dir, test_dir = os.path.join(TARGET, "aars"), os.path.join(TARGET, "aars-test")
    main = sorted(f for f in os.listdir(aar_dir) if f.endswith(".aar")) if os.path.isdir(aar_dir) else []
    test = sorted(f for f in os.listdir(test_dir) if f.endswith(".aar") and f not in main) \
        if os.path.isdir(test_dir) else []
    libs = []
    for name, src, out in [(n, aar_dir, "classes") for n in main] + [(n, test_dir, "test-aar-classes") for n in test]:
        dest = os.path.join(TARGET, "aar", name[:-4])
        stamp = os.path.join(dest, ".unpacked")
        if not os.path.exists(stamp):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(src, name)) as z:
                z.extractall(dest)
            jars = [os.path.join(dest, "classes.jar")]
            libdir = os.path.join(dest, "libs")
            if os.path.isdir(libdir):
                jars += [os.path.join(libdir, j) for j in os.listdir(libdir) if j.endswith(".jar")]
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for member in z.namelist():
                            if member.startswith("META-INF/") and not (member.startswith("META-INF/services")
                                                                       or member.endswith(".kotlin_module")):
                                continue
                            z.extract(member, os.path.join(TARGET, out))
            open(stamp, "w").close()
        if out == "classes":
            libs.append(dest)
    return libs


def inline_macros(text, macros):
    for _ in range(3):
        text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
    return text


def rewrite_res(lib, out_root):
    res = os.path.join(lib, "res")
    if not os.path.isdir(res):
        return None
    out = os.path.join(out_root, os.path.basename(lib))
    if os.path.isdir(out):
        return out
    macros = {}
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith(".xml") and os.path.basename(root).startswith("values"):
                text = open(os.path.join(root, f), encoding="utf-8").read()
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros[m.group(1)] = m.group(2).strip()
    for root, _, files in os.walk(res):
        folder = os.path.basename(root)
        api = re.search(r"-v(\d+)", folder)
        if api and int(api.group(1)) > 29:
            continue
        for f in files:
            src = os.path.join(root, f)
            dst = os.path.join(out, os.path.relpath(src, res))
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            if not f.endswith(".xml"):
                shutil.copyfile(src, dst)
                continue
            text = open(src, encoding="utf-8").read()
            text = inline_macros(text, macros)
            text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'(<attr name="android:[A-Za-z]+")\s+format="[^"]*"', r"\1", text)
            text = re.sub(r'<attr format="[^"]*" (name="android:[A-Za-z]+")', r"<attr \1", text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                          r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            for attr in NEW_ATTRS:
                text = re.sub(r'\s*<attr name="android:%s"\s*/>' % attr, "", text)
                text = re.sub(r'\s*<item name="android:%s">[^<]*</item>' % attr, "", text)
                text = re.sub(r'\s+android:%s="[^"]*"' % attr, "", text)
            text = re.sub(r'@android:color/system_[a-z0-9_]+', "#FF808080", text)
            if folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            open(dst, "w", encoding="utf-8").write(text)
    return out


def package_of(lib):
    manifest = open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()
    return re.search(r'package="([^"]+)"', manifest).group(1)


def run_aapt(libs):
    gen = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    res_dirs, packages = [], []
    for lib in libs:
        rewritten = rewrite_res(lib, os.path.join(TARGET, "aar-res"))
        if rewritten:
            res_dirs.append(rewritten)
        packages.append(package_of(lib))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"),
           "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(TARGET, "resources.ap_"),
           "-S", os.path.join(ROOT, "src/main/res")]
    assets = os.path.join(ROOT, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("aapt failed")
    add_new_attr_indexes(gen)


def add_new_attr_indexes(gen):
    """The libraries' classes read styleable indexes of the framework attributes in NEW_ATTRS
    (e.g. ColorStateListItem_android_lStar), which aapt leaves out as API 29 lacks them: each
    points at the index of the library's own attribute of the same name in that styleable."""
    for root, _, files in os.walk(gen):
        if "R.java" not in files:
            continue
        path = os.path.join(root, "R.java")
        text = open(path, encoding="utf-8").read()
        added = []
        for attr in NEW_ATTRS:
            for m in re.finditer(r"public static final int (\w+)_%s = (\d+);" % attr, text):
                name = "%s_android_%s" % (m.group(1), attr)
                if "int %s =" % name not in text:
                    added.append("        public static final int %s = %s;\n" % (name, m.group(2)))
        if added:
            at = text.index("public static final class styleable {") + len("public static final class styleable {\n")
            open(path, "w", encoding="utf-8").write(text[:at] + "".join(added) + text[at:])


def lay_out_sources():
    src = os.path.join(ROOT, "src/main/java")
    out = os.path.join(TARGET, "generated-sources", "app")
    excluded = set()
    with open(os.path.join(ROOT, "excluded-sources.txt"), encoding="utf-8") as f:
        for line in f:
            line = line.split("#", 1)[0].strip()
            if line:
                excluded.add(line)
    wanted = set()
    for root, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src)
            if rel not in excluded:
                wanted.add(rel)
    for root, _, files in os.walk(out):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), out)
            if rel not in wanted:
                os.remove(os.path.join(root, f))
    for rel in wanted:
        s, d = os.path.join(src, rel), os.path.join(out, rel)
        if not os.path.exists(d) or not filecmp.cmp(s, d, shallow=False):
            os.makedirs(os.path.dirname(d), exist_ok=True)
            shutil.copyfile(s, d)


if __name__ == "__main__":
    run_aapt(unpack_aars())
    lay_out_sources()

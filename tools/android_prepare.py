#!/usr/bin/env python3
"""Build step (generate-sources): puts AAR classes on the class path, makes every R class and the
resource package that Robolectric loads, and copies the sources that compile into target/main-java.

usage: android_prepare.py <project dir>
"""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, "target")
framework = "/usr/share/android-framework-res/framework-res.apk"
generated = os.path.join(target, "generated-sources", "android")
# libraries whose resources a job needs: aapt links them into the app's package and writes their R
linked_resources = {"androidx.work", "com.google.android.gms.common"}


def aar_package(aar):
    manifest = aar.read("AndroidManifest.xml").decode()
    return re.search(r'package="([^"]+)"', manifest).group(1)


def unpack_classes(aar, into):
    os.makedirs(into, exist_ok=True)
    for name in aar.namelist():
        if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
            with zipfile.ZipFile(aar.open(name)) as jar:
                for entry in jar.namelist():
                    if entry.endswith("/") or entry.upper().startswith("META-INF/") and (
                            entry.upper().endswith((".SF", ".RSA", ".DSA", "MANIFEST.MF"))):
                        continue
                    jar.extract(entry, into)


def library_r(package, text, ids):
    """R.java of a library from its R.txt; its ids take the values aapt gave them in the app."""
    classes = {}
    for line in text.splitlines():
        parts = line.split(" ", 3)
        if len(parts) < 4:
            continue
        kind, group, name, value = parts
        if group == "id" and name in ids:
            value = ids[name]
        java = f"public static int[] {name} = new int[] {value.replace('{', '{').strip()};" if kind == "int[]" \
            else f"public static int {name} = {value};"
        classes.setdefault(group, []).append(java)
    body = "".join(
        f"  public static final class {group} {{\n" + "".join(f"    {f}\n" for f in fields) + "  }\n"
        for group, fields in classes.items())
    path = os.path.join(generated, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as out:
        out.write(f"package {package};\n\npublic final class R {{\n{body}}}\n")


def main():
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    main_aars = set(os.listdir(os.path.join(target, "aars", "main")))
    overlays, extra_packages, libraries = [], [], []
    for name in sorted(os.listdir(os.path.join(target, "aars", "all"))):
        path = os.path.join(target, "aars", "all", name)
        with zipfile.ZipFile(path) as aar:
            unpack_classes(aar, os.path.join(target, "classes" if name in main_aars else "test-classes"))
            package = aar_package(aar)
            if package in linked_resources:
                res = os.path.join(target, "aar-res", package)
                shutil.rmtree(res, ignore_errors=True)
                for entry in aar.namelist():
                    if entry.startswith("res/") and not entry.endswith("/"):
                        aar.extract(entry, res)
                overlays += ["-S", os.path.join(res, "res")]
                extra_packages.append(package)
            elif "R.txt" in aar.namelist():
                libraries.append((package, aar.read("R.txt").decode()))

    # Libraries tag views with their own ids (ViewTreeLifecycleOwner and others): the ids go into
    # the app's resources so that they are real.
    library_ids = sorted({line.split(" ")[2] for _, text in libraries for line in text.splitlines()
                          if line.startswith("int id ")})
    ids_res = os.path.join(target, "aar-ids", "res")
    os.makedirs(os.path.join(ids_res, "values"), exist_ok=True)
    with open(os.path.join(ids_res, "values", "ids.xml"), "w") as out:
        out.write("<resources>\n" + "".join(f'  <item type="id" name="{n}"/>\n' for n in library_ids) + "</resources>\n")
    overlays += ["-S", ids_res]

    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(target, "alvevik.ap_")
    command = ["aapt", "package", "-f", "-m", "-M", manifest, "-S", os.path.join(base, "src", "main", "res"),
               "-I", framework, "-F", apk, "-J", generated, "--custom-package", "dev.alvevik.alpha",
               "--auto-add-overlay"] + overlays
    if extra_packages:
        command += ["--extra-packages", ":".join(extra_packages)]
    subprocess.run(command, check=True)
    app_r = open(os.path.join(generated, "dev", "alvevik", "alpha", "R.java")).read()
    id_block = re.search(r"class id \{(.*?)\}", app_r, re.S).group(1)
    ids = dict(re.findall(r"int (\w+)=(0x[0-9a-f]+);", id_block))
    for package, text in libraries:
        library_r(package, text, ids)

    config = os.path.join(target, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as out:
        out.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
                  "android_custom_package=dev.alvevik.alpha\n")

    # the sources that compile: src/main/java less build-excludes.txt (files waiting for a missing class)
    excludes_file = os.path.join(base, "tools", "build-excludes.txt")
    excludes = set()
    if os.path.exists(excludes_file):
        excludes = {l.strip() for l in open(excludes_file) if l.strip() and not l.startswith("#")}
    copy = os.path.join(target, "main-java")
    shutil.rmtree(copy, ignore_errors=True)
    source = os.path.join(base, "src", "main", "java")
    shutil.copytree(source, copy, ignore=lambda folder, names: [n for n in names if n in excludes])


main()

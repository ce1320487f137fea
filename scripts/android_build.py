#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for (run by exec-maven-plugin in generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go into
target/classes, their res/ beside the app's into Debian's aapt, which writes the R classes of the app
and of every library with resources, and the resource APK. Then it writes the test_config.properties
from which Robolectric reads the manifest, resources and assets.
Usage: android_build.py <project dir> <build dir>
"""
import os, re, shutil, subprocess, sys, zipfile

APP_PACKAGE = 'tr.com.jalratro.coinpush'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# The first commit holds this package's R class itself.
OWN_R = {'com.google.android.play.corecommon', APP_PACKAGE}

base, build = sys.argv[1], sys.argv[2]
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
classes = os.path.join(build, 'classes')
unpacked = os.path.join(build, 'aar')
assets = os.path.join(build, 'android/assets')  # the app has no assets of its own
r_dir = os.path.join(build, 'generated-sources/r')
apk = os.path.join(build, 'android/resources.ap_')


def aapt1_compatible(res):
    """Rewrites the newer XML forms of some libraries into the ones AAPT1 reads; the meaning stays."""
    for folder, _, files in os.walk(res):
        for file in files:
            path = os.path.join(folder, file)
            if not file.endswith('.xml'):
                continue
            text = original = open(path, encoding='utf-8').read()
            text = re.sub(r'<id name=', '<item type="id" name=', text)
            text = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r'\1', text)
            if not os.path.basename(folder).startswith('values'):
                text = text.replace('="@id/', '="@+id/')
            if text != original:
                open(path, 'w', encoding='utf-8').write(text)


def unpack(aars, classes):
    """Unpacks each AAR once and puts its classes into classes; returns the unpacked folders."""
    folders = []
    for name in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
        if name.endswith('.aar'):
            folders.append(unpack_one(os.path.join(aars, name), classes))
    return folders


def unpack_one(aar_file, classes):
    out = os.path.join(unpacked, os.path.basename(aar_file)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar_file) as aar:
            aar.extractall(out)
        aapt1_compatible(os.path.join(out, 'res'))
    jars = [os.path.join(out, 'classes.jar')]
    libs = os.path.join(out, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if n.endswith('.class')])
    return out


unpack(os.path.join(build, 'test-aars'), os.path.join(build, 'test-classes'))
res_dirs, packages = [], []
for out in unpack(os.path.join(build, 'aars'), classes):
    res = os.path.join(out, 'res')
    if os.path.isdir(res) and any(os.scandir(res)):
        res_dirs.append(res)
        package = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml')).read()).group(1)
        if package not in OWN_R and package not in packages:
            packages.append(package)

os.makedirs(r_dir, exist_ok=True)
os.makedirs(os.path.dirname(apk), exist_ok=True)
os.makedirs(assets, exist_ok=True)
os.makedirs(os.path.join(build, 'tmp'), exist_ok=True)  # java.io.tmpdir of the tests (pom.xml)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-S', os.path.join(base, 'src/main/res')]
for res in res_dirs:
    cmd += ['-S', res]
cmd += ['-A', assets, '-I', FRAMEWORK, '-J', r_dir, '-F', apk, '--extra-packages', ':'.join(packages)]
subprocess.run(cmd, check=True)

config = os.path.join(build, 'test-config/com/android/tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n'
            f'android_merged_assets={assets}\nandroid_custom_package={APP_PACKAGE}\n')

"""Build step: patches the unpacked AARs' resources that aapt 1 rejects, merges the app manifest with the AARs'
manifests and writes the AARs' packages for aapt's --extra-packages. Usage: android_prepare.py <base> <target> <work>"""
import glob
import os
import re
import sys
import xml.etree.ElementTree as ET

base, target, work = sys.argv[1:4]
A = '{http://schemas.android.com/apk/res/android}'
ET.register_namespace('android', A[1:-1])
ET.register_namespace('tools', 'http://schemas.android.com/tools')
APP_ID = 'com.teltezo.CitizensPatrol'

packages = []
app_children, permissions = [], []
for aar in sorted(glob.glob(os.path.join(work, '*', ''))):
    manifest = os.path.join(aar, 'AndroidManifest.xml')
    if os.path.exists(manifest):
        root = ET.parse(manifest).getroot()
        packages.append(root.get('package'))
        for el in root:
            if el.tag in ('uses-permission', 'permission'):
                permissions.append(el)
        app = root.find('application')
        if app is not None:
            app_children.extend(list(app))
    res = os.path.join(aar, 'res')
    if not os.path.isdir(res) or os.path.exists(os.path.join(aar, '.patched')):
        continue
    ids = set()
    rtxt = os.path.join(aar, 'R.txt')
    if os.path.exists(rtxt):
        ids = {l.split()[2] for l in open(rtxt) if l.startswith('int id ')}
    for values in glob.glob(os.path.join(res, 'values*', '*.xml')):
        text = open(values, encoding='utf-8').read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
        new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', new)
        if new != text:
            open(values, 'w', encoding='utf-8').write(new)
    if ids:
        os.makedirs(os.path.join(res, 'values'), exist_ok=True)
        with open(os.path.join(res, 'values', 'r_txt_ids.xml'), 'w') as f:
            f.write('<resources>\n' + ''.join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + '</resources>\n')
    open(os.path.join(aar, '.patched'), 'w').close()

root = ET.parse(os.path.join(base, 'src', 'main', 'AndroidManifest.xml')).getroot()
have = {p.get(A + 'name') for p in root if p.tag == 'uses-permission'}
app = root.find('application')
for p in permissions:
    if p.tag == 'permission' or p.get(A + 'name') not in have:
        have.add(p.get(A + 'name'))
        root.insert(0, p)
names = {c.get(A + 'name'): c for c in app}
for c in app_children:
    same = names.get(c.get(A + 'name'))
    if same is None:
        names[c.get(A + 'name')] = c
        app.append(c)
    else:  # e.g. Firebase's ComponentDiscoveryService: each library adds its own meta-data
        have_children = {(g.tag, g.get(A + 'name')) for g in same}
        same.extend(g for g in c if (g.tag, g.get(A + 'name')) not in have_children)
text = ET.tostring(root, encoding='unicode').replace('${applicationId}', APP_ID)
open(os.path.join(target, 'AndroidManifest.xml'), 'w', encoding='utf-8').write(text)
open(os.path.join(target, 'extra-packages.txt'), 'w').write(':'.join(p for p in packages if p and p != APP_ID))

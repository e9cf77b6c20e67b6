#!/usr/bin/env python3
"""Build upkeep: computes which first-commit files compile, and writes the pom's <excludes>.
Run from a checkout's root after `mvn -q -B generate-sources` (R classes, AAR classes).
Usage: excludes.py [--write | --errors]   (prints excluded count; new files that fail are listed as BROKEN)
"""
import os, re, subprocess, sys, tempfile
root = os.getcwd()
first = subprocess.run(['git','rev-list','--max-parents=0','HEAD'],capture_output=True,text=True).stdout.split()[-1]
orig = set(l for l in subprocess.run(['git','ls-tree','-r','--name-only',first],capture_output=True,text=True).stdout.split('\n') if l.endswith('.java'))
cpf = os.path.join(root,'target','cp.txt')
if not os.path.exists(cpf):
    subprocess.run(['mvn','-q','-B','dependency:build-classpath','-Dmdep.outputFile='+cpf,'-Dmdep.includeScope=compile'],check=True,stdout=subprocess.DEVNULL)
cp = open(cpf).read().strip() + ':' + os.path.join(root,'target','classes')
import shutil
# own classes that an earlier Maven build left in target/classes would hide a missing source
for d in ('ru/pelraro','com/bridelio','com/my/mail'):
    shutil.rmtree(os.path.join(root,'target','classes',d),ignore_errors=True)
def walk(d):
    out=[]
    for dp,dn,fn in os.walk(d):
        out += [os.path.relpath(os.path.join(dp,f),root) for f in fn if f.endswith('.java')]
    return out
pending = set(walk('pending')) if os.path.isdir('pending') else set()
srcs = walk('src/main/java') + walk('stubs/main') + walk('target/generated-sources/r') + sorted(pending)
excluded=set(); broken=set(); bad_all=set()
if '--errors' in sys.argv:
    # one pass over everything: error counts per file and the most wanted missing symbols
    out=tempfile.mkdtemp(); lst=os.path.join(out,'files.txt'); open(lst,'w').write('\n'.join(srcs))
    r=subprocess.run(['javac','-J-Xmx2g','-nowarn','-proc:none','-XDshould-stop.ifError=FLOW','-encoding','UTF-8','--release','17','-Xmaxerrs','100000','-d',os.path.join(out,'cls'),'-cp',cp,'-sourcepath','','@'+lst],capture_output=True,text=True)
    import collections
    per=collections.Counter(os.path.relpath(m.group(1),root) for m in re.finditer(r'^(\S+\.java):\d+: error',r.stderr,re.M))
    sym=collections.Counter(m.group(1) for m in re.finditer(r'symbol:\s+(.*)',r.stderr))
    open(os.path.join(root,'target','javac-errors.txt'),'w').write(r.stderr)
    print('errors: %d in %d files (full output: target/javac-errors.txt)'%(sum(per.values()),len(per)))
    for f,n in per.most_common(40): print('%5d %s'%(n,f))
    print('most wanted symbols:')
    for f,n in sym.most_common(40): print('%5d %s'%(n,f))
    sys.exit(0)
out = tempfile.mkdtemp()
while True:
    files=[f for f in srcs if f not in excluded and f not in broken]
    lst=os.path.join(out,'files.txt'); open(lst,'w').write('\n'.join(files))
    r=subprocess.run(['javac','-J-Xmx2g','-nowarn','-proc:none','-encoding','UTF-8','--release','17','-Xmaxerrs','100000','-d',os.path.join(out,'cls'),'-cp',cp,'-sourcepath','','@'+lst],capture_output=True,text=True)
    bad=set()
    for m in re.finditer(r'^(\S+\.java):\d+: error',r.stderr,re.M):
        p=os.path.relpath(m.group(1),root)
        bad.add(p)
    if not bad:
        if r.returncode!=0: print(r.stderr[-3000:]); sys.exit(2)
        break
    bad_all|=bad
    for p in bad:
        (excluded if p in orig or p in pending else broken).add(p)
    print('round: %d newly failing (%d excluded, %d broken new files)'%(len(bad),len(excluded),len(broken)),file=sys.stderr)
exo=excluded-pending; excluded=exo
print('excluded first-commit files: %d; compiled: %d of %d'%(len(exo),len(orig)-len(exo),len(orig)))
movable=sorted(pending-set(p for p in pending if p in bad_all))
if pending: print('pending/ files that compile now (--write moves them into src/main/java): %d of %d'%(len(movable),len(pending)))
if '--move-pending' in sys.argv or '--write' in sys.argv:
    for p in movable:
        d=os.path.join('src/main/java',os.path.relpath(p,'pending')); os.makedirs(os.path.dirname(d),exist_ok=True)
        if subprocess.run(['git','mv',p,d],capture_output=True).returncode: os.rename(p,d)
for b in sorted(broken): print('BROKEN (new file does not compile):',b)
if '--write' in sys.argv:
    pom=open('pom.xml').read()
    lines=''.join('            <exclude>%s</exclude>\n'%p[len('src/main/java/'):] for p in sorted(excluded))
    pom=re.sub(r'(<excludes>\n)(.*?)(\s*</excludes>)',lambda m:m.group(1)+lines.rstrip('\n')+m.group(3),pom,count=1,flags=re.S)
    open('pom.xml','w').write(pom)
sys.exit(1 if broken else 0)

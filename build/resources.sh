#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): packages src/main/res with every AAR's res/ by
# Debian's aapt into target/resources.ap_ (the table Robolectric reads), writes the R classes of
# the library packages, puts the AARs' classes where javac and the tests find them, and fails
# when an id that aapt gave differs from the committed R.java.
set -euo pipefail
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-libs
res=(); pkgs=()
for a in $T/aars/*.aar; do
    n=$(basename "$a" .aar); d=$T/aar/$n
    unzip -q -o "$a" -d "$d"
    out=$T/classes; [[ $n == monitor-* ]] && out=$T/test-libs
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -d "$out" -x 'META-INF/*'; fi
    done
    if [ -d "$d/res" ]; then
        { grep -rlZ '<id name=' "$d/res" || true; } | xargs -0 -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ \
    -m -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
gen=$T/generated-sources/r/net/brinotec/wp_iptv/R.java
python3 - "$gen" src/main/java/net/brinotec/wp_iptv/R.java <<'PY'
import re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)", line)
        if m: cls = m.group(1)
        m = re.search(r"static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if m and cls: out[cls + "." + m.group(1)] = int(m.group(2), 0)
    return out
gen, given = ids(sys.argv[1]), ids(sys.argv[2])
bad = [k for k in given if k in gen and gen[k] != given[k] and not k.startswith("styleable.")]
if bad: sys.exit("ids differ from R.java: " + ", ".join(bad))
PY
rm "$gen"

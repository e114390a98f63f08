#!/usr/bin/env bash
# Android resources for a Maven build: unpacks the AARs, links src/main/res with theirs through
# Debian's aapt (v1), writes the library R classes, and checks that R.java's ids are the ones aapt gave.
set -euo pipefail
base=$1; target=$2
fw=/usr/share/android-framework-res/framework-res.apk
app_r=$base/src/main/java/app/velox/printagent/proto/R.java
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/aapt" "$target/generated-sources/aapt-r" "$target/compile-src"
mkdir -p "$unpacked" "$target/aapt/r-all" "$target/generated-sources/aapt-r" "$target/classes" "$target/test-classes"

res_dirs=(); packages=()
for kind in main test; do
  dest=$target/classes; [ "$kind" = test ] && dest=$target/test-classes
  for aar in "$target/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && (cd "$dest" && unzip -qo "$jar")
    done
    [ "$kind" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -1)" ]; then
      # aapt v1 reads neither aapt2's <id name=.../> nor the API 31 attribute android:lStar.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${res_dirs[@]}" \
  --extra-packages "$extra" \
  -J "$target/aapt/r-all" --output-text-symbols "$target/aapt" \
  -F "$target/aapt/resources.ap_"

cp -r "$target/aapt/r-all/." "$target/generated-sources/aapt-r/"
rm -f "$target/generated-sources/aapt-r/app/velox/printagent/proto/R.java"

# Every id that the hand-written R.java gives must be the one aapt gave.
python3 - "$app_r" "$target/aapt/R.txt" <<'PY'
import re, sys
src, txt = open(sys.argv[1]).read(), open(sys.argv[2]).read()
given = set(re.findall(r'^int (\w+) (\w+) (0x[0-9a-f]+)$', txt, re.M))
bad = []
for cls, body in re.findall(r'class (\w+) \{(.*?)\n  \}', src, re.S):
    for name, val in re.findall(r'int (\w+) = (0x[0-9a-fA-F]+);', body):
        if (cls, name, val.lower()) not in given:
            got = [v for c, n, v in given if c == cls and n == name]
            bad.append(f'R.{cls}.{name}: R.java {val}, aapt {got[0] if got else "missing"}')
if bad:
    sys.exit('R.java and the resources disagree:\n  ' + '\n  '.join(sorted(bad)))
PY

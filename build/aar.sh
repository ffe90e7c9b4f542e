#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the AARs that maven-dependency-plugin copied
# to target/aar onto the class paths, and packs the app's and their resources with Debian's aapt
# into target/resources.ap_ (read by Robolectric), compiling the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar-res" "$t/generated-sources/r"
res=(-S src/main/res); packages=()
for scope in compile runtime test; do
  [ -d "$t/aar/$scope" ] || continue
  dest="$t/classes"; [ "$scope" = test ] && dest="$t/test-classes"
  for aar in "$t/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar); work="$t/aar-res/$name"
    mkdir -p "$work"
    unzip -qo "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$work" 2>/dev/null || true
    [ -f "$work/classes.jar" ] && unzip -qo "$work/classes.jar" -d "$dest"
    if [ "$scope" != test ] && [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
      # aapt 1 rejects the <id name="x"/> shorthand and the API 31 attribute android:lStar.
      find "$work/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
      res+=(-S "$work/res")
      package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$work/AndroidManifest.xml" | head -1)
      case "$package" in androidx.customview|androidx.recyclerview|"") ;; *) packages+=("$package") ;; esac
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J "$t/generated-sources/r" \
  --custom-package "${packages[0]}" ${extra:+--extra-packages "$extra"} -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/generated-sources/r" -name R.java)

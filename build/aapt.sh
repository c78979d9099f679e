#!/usr/bin/env bash
# Unpacks the AndroidX/Material AARs (classes into target/classes, res into target/aar-res),
# rewrites the resource forms that aapt v1 rejects, and makes R and the resource apk with aapt.
set -euo pipefail
aars=$1; gen=$2; target=$3; fw=$4; apk=${5:-$target/app.ap_}
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar-res; classes=$target/classes
mkdir -p "$unpacked" "$classes" "$gen"
resargs=(); pkgs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir=$unpacked/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
      find "$dir/res" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
        s/<attr format="[^"]*" (name="android:[^"]+")/<attr $1/g;
        s/<dimen name="([^"]+)">(-?[0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
        s/android:lStar/android_lStar/g;'
      find "$dir/res" -path '*layout*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's/"\@id\//"\@+id\//g'
      if grep -rq 'android_lStar' "$dir/res" && ! grep -rq '<attr name="android_lStar"' "$dir/res"; then
        mkdir -p "$dir/res/values"; echo '<resources><attr name="android_lStar" format="float"/></resources>' > "$dir/res/values/lstar.xml"
      fi
    fi
    touch "$dir/.done"
  fi
  if [ ! -f "$classes/.aar-$name" ]; then
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$classes"; done
    touch "$classes/.aar-$name"
  fi
  if [ -d "$dir/res" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    resargs+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${resargs[@]}" --extra-packages "$extra" -I "$fw" -J "$gen" -F "$apk"

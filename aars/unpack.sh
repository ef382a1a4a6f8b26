#!/usr/bin/env bash
# Unpacks each AAR in $1/aars: classes.jar and libs/*.jar into $1/classes, and res/ of the
# packages whose code reads its own R into $1/res/<name>, with the two things aapt v1 rejects fixed.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/res"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  work="$target/unpacked/$name"
  rm -rf "$work"; mkdir -p "$work"
  unzip -q -o "$aar" -d "$work"
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
  done
  case "$name" in
    camera-view|core|lifecycle-runtime-android|core-viewtree)
      rm -rf "$target/res/$name"
      if [ -d "$work/res" ]; then
        cp -r "$work/res" "$target/res/$name"
        find "$target/res/$name" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
      else
        mkdir -p "$target/res/$name"
      fi;;
  esac
done

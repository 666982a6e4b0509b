#!/usr/bin/env bash
# Puts the classes of each AAR on the class path: Maven puts no AAR there. Each AAR's classes.jar
# is unpacked into the class output, and its R class is written from its R.txt, since an AAR
# carries no R class (no resource is looked up by id here).
# Usage: aar-classes.sh AAR_DIRECTORY CLASSES_DIRECTORY R_SOURCE_DIRECTORY
set -euo pipefail
aars=$1 classes=$2 r_sources=$3
mkdir -p "$classes" "$r_sources"
for aar in "$aars"/*.aar; do
  work="$aars/$(basename "$aar" .aar)"
  mkdir -p "$work"
  (cd "$work" && jar xf "$aar" classes.jar AndroidManifest.xml R.txt)
  (cd "$classes" && jar xf "$work/classes.jar")
  [ -s "$work/R.txt" ] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)
  mkdir -p "$r_sources/${package//.//}"
  awk -v package="$package" '
    BEGIN { print "package " package ";\n\npublic final class R {" }
    $2 != type { if (type) print "  }"; type = $2; print "  public static final class " type " {" }
    $1 == "int" { print "    public static int " $3 " = " $4 ";" }
    $1 == "int[]" { print "    public static int[] " $3 " = " substr($0, index($0, "{")) ";" }
    END { if (type) print "  }"; print "}" }
  ' "$work/R.txt" > "$r_sources/${package//.//}/R.java"
done

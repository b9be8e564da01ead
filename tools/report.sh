#!/usr/bin/env bash
# Compiles the whole tree, the files the pom leaves out included, and prints the number of errors
# per file (the measure of what is left to join). REPORT_DIR (default target/report) keeps the
# run's R, classes and javac log (report.log), so that several reports can run side by side.
set -uo pipefail
cd "$(dirname "$0")/.."
out=${REPORT_DIR:-target/report}
if [ ! -f target/cp.txt ] || [ ! -d target/aar ]; then
  mvn -B -q -DskipTests generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt > /dev/null || exit 1
fi
rm -rf "$out" && mkdir -p "$out/classes" "$out/r"
tools/android-res.sh --r-only "$out/r" || exit 1
find src/main/java stubs/java "$out/r" -name '*.java' > "$out/files.txt"
javac -nowarn -encoding UTF-8 -Xmaxerrs 1000000 -XDshould-stop.ifError=FLOW -implicit:none \
  -d "$out/classes" -cp "target/classes:$(cat target/cp.txt)" @"$out/files.txt" > "$out/report.log" 2>&1
errors() { grep -oE '^[^ :]+\.java:[0-9]+: error' "$out/report.log" | cut -d: -f1; }
errors | sort | uniq -c | sort -rn
echo "$(errors | wc -l) errors in $(errors | sort -u | wc -l) files"
